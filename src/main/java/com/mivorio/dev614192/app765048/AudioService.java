/*
 * Commands arrive as intents at onStartCommand, and each action is routed to a method. One
 * ManagedMediaPlayer is made for the first track and reset for each later one; prepare loads the
 * source and calls prepareAsync, and the prepared listener starts the sound and moves the state to
 * Playing. Each state change passes through setPlaybackState, which copies it into the playlist,
 * restarts the one-second tick and broadcasts STATE_CHANGED. The first notification puts the
 * service in the foreground, and stop or fail takes it out. Focus is requested on prepare and
 * resume and given up on stop, fail and destroy.
 */
package com.mivorio.dev614192.app765048;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist a screen hands over, on the actions started at it, and tells
 * the screens what it does through broadcasts. Runs in the foreground while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * The cycle is Stopped, Preparing, then Playing and Paused in turn; stop and fail return to
     * Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocus { Focused, NoFocus }

    private static final String CHANNEL_ID = "com.mivorio.dev614192.app765048.audio.PLAYBACK";

    /** The track a play action without a TRACK_INDEX extra starts at. */
    public int startIndex;

    PlaybackState playbackState = PlaybackState.Stopped;
    ManagedMediaPlayer player;
    /**
     * AudioFocusHelper writes this too: a gain sets Focused and a lasting loss sets NoFocus, while
     * a transient loss leaves it unchanged.
     */
    AudioFocus focusState = AudioFocus.NoFocus;
    AudioFocusHelper focusListener;
    /** Resume when the audio focus comes back; set by a pause the service made itself. */
    boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    /** True while the current item is a URL played outside the playlist (the URL action). */
    private boolean playingUrl;
    /**
     * Kept from the last PLAY or URL intent when the extra is missing, and sent in every
     * STATE_CHANGED broadcast.
     */
    private int playerType;
    private String notificationText = "";
    /**
     * True between the startForeground call in updateNotification and leaveForeground; it decides
     * between startForeground and a plain notify.
     */
    private boolean foreground;
    private AudioFocusRequest focusRequest;
    /**
     * Bound to the main looper, so progressTick runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself each second only while Playing, so it ends on the first tick after any other
     * state; setPlaybackState also removes it at once.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                int position = player.getCurrentPosition();
                broadcastPosition(position);
                onTrackProgress(getTrackName(), position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new AudioFocusHelper(this);
        // Android 8 and later need the channel before any notification uses CHANNEL_ID; low
        // importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev614192.app765048.audio.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev614192.app765048.audio.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev614192.app765048.audio.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev614192.app765048.audio.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev614192.app765048.audio.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev614192.app765048.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev614192.app765048.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev614192.app765048.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // Not sticky: if the process is killed the service is not recreated, so playback does not
        // restart by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The tick is removed first so it cannot run against a released player.
        handler.removeCallbacks(progressTick);
        if (player != null) {
            player.release();
            player = null;
        }
        abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction() { return "com.mivorio.dev614192.app765048.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mivorio.dev614192.app765048.audio.action.PAUSE"; }
    public String getStopAction() { return "com.mivorio.dev614192.app765048.audio.action.STOP"; }
    public String getSkipAction() { return "com.mivorio.dev614192.app765048.audio.action.SKIP"; }
    public String getRewindAction() { return "com.mivorio.dev614192.app765048.audio.action.REWIND"; }

    /**
     * startForeground and notify share this id, so each update replaces the one notification.
     */
    int getNotificationId() { return 2; }

    int getForegroundType() { return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK; }

    // ---- actions

    /**
     * Plays the playlist track given by the TRACK_INDEX extra (default startIndex). The track
     * already loaded is resumed if paused and left alone if playing or preparing.
     */
    void play(Intent intent) {
        // Read before the empty check, so a play with no playlist still updates the player type.
        playerType = intent.getIntExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", playerType);
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra("com.mivorio.dev614192.app765048.extra.TRACK_INDEX", startIndex);
        // An index the playlist rejects falls back to track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // The URL case is excluded, so after a URL action a play of a track with the same uri
        // still reloads it from the playlist. A track in Preparing is neither restarted nor
        // touched.
        if (playbackState != PlaybackState.Stopped && !playingUrl && item.isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(item, false);
    }

    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // A user pause clears autoPlay so a focus gain will not resume; a pause the service
            // makes through pauseIfPlaying sets it.
            autoPlay = !byUser;
            setPlaybackState(PlaybackState.Paused);
            onPlayPause();
            updateNotification(getTrackName());
            updateNotificationState();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void stop() {
        if (player != null) {
            // Reset rather than release keeps the player for the next prepare.
            player.reset();
        }
        autoPlay = false;
        setPlaybackState(PlaybackState.Stopped);
        onPlayStop();
        leaveForeground();
        abandonFocus();
        // Sent after the state is Stopped, so the text is the no-track string.
        broadcastNowPlayingText();
    }

    /** Plays the next track of the playlist; past the last one only under repeat all. */
    void skip() {
        // When advance returns false, the current track is left as it is.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepare(playlist.getCurrentItem(), false);
        }
    }

    /** Plays the previous track; at the first one repeat all wraps to the last, else it starts again. */
    void rewind() {
        if (playlist != null && playlist.moveToPrevious()) {
            prepare(playlist.getCurrentItem(), false);
        } else {
            // With no previous track, the current one restarts from the beginning.
            seekTo(0);
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            playerType = intent.getIntExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", playerType);
            // The uri also serves as the title, so the notification and the now-playing text show
            // the address.
            prepare(new AudioItem(url, url, null, AudioItem.Stream.URL), true);
        }
    }

    public void seekTo(int ms) {
        // The target position is broadcast at once, so screens need not wait for the next tick.
        if (player != null && player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    // ---- playback

    private void prepare(AudioItem item, boolean outsidePlaylist) {
        // A tick left from the previous track must not report positions while the new one loads.
        handler.removeCallbacks(progressTick);
        if (player == null) {
            player = new ManagedMediaPlayer();
            player.setAudioAttributes(getAudioAttributes());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The sound starts and the onPlayStart hook runs before onPrepared turns the
                    // state to Playing.
                    mp.start();
                    onPlayStart();
                    AudioService.this.onPrepared(mp);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onTrackCompleted();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fail();
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener and advance the playlist.
                    return true;
                }
            });
        } else {
            // Reset returns a reused player to the idle state, where setDataSource is allowed.
            player.reset();
        }
        // Set before the state change so STATE_CHANGED, TRACK_CHANGED and the notification carry
        // the new item.
        currentItem = item;
        playingUrl = outsidePlaylist;
        autoPlay = false;
        setPlaybackState(PlaybackState.Preparing);
        broadcastTrackChanged();
        broadcastNowPlayingText();
        // The result is not checked, so loading goes on even if focus is denied.
        requestFocus();
        updateNotification(getTrackName());
        try {
            if (item.isAsset()) {
                // Only playlist items are assets, and play, skip and rewind reach here only with a
                // playlist set. For example, folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            onSourceChanged(item.uri);
            // Returns at once; the state stays Preparing until the prepared listener runs.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // An asset that will not open, or an unusable uri, ends in fail and the error
            // broadcast.
            fail();
        }
    }

    private void resume() {
        // After a lasting loss focusState is NoFocus, so a resume asks for focus again.
        requestFocus();
        player.start();
        autoPlay = false;
        setPlaybackState(PlaybackState.Playing);
        onPlayStart();
        // Playing is set before the notification, so it shows the pause button.
        updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotificationState();
    }

    /** The playlist's repeat and shuffle modes decide what follows a finished track. */
    private void onTrackCompleted() {
        onPlayComplete();
        // A URL played outside the playlist never advances. Both it and a playlist with no next
        // track end in stop.
        if (!playingUrl && playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            prepare(playlist.getCurrentItem(), false);
        } else {
            stop();
        }
    }

    /** A track that cannot be played: the player is cleared and the screens are told why. */
    private void fail() {
        // The name is read before the reset. currentItem is kept, and unlike stop, no onPlayStop
        // hook runs.
        String name = getTrackName();
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        leaveForeground();
        abandonFocus();
        Intent intent = new Intent("com.mivorio.dev614192.app765048.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE",
                getString(R.string.audio_error_cannot_play, name));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Within this class it is called from the prepared listener set in prepare, after the
        // player has started. Setting Playing also schedules the first tick.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotificationState();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Removing before posting keeps at most one tick pending; the first comes one second after
        // Playing.
        handler.removeCallbacks(progressTick);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(progressTick, 1000);
        }
        // Sent on every call, even when the state has not changed.
        Intent intent = new Intent("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.mivorio.dev614192.app765048.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.mivorio.dev614192.app765048.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent("com.mivorio.dev614192.app765048.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614192.app765048.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    // ---- notification

    /** Shows text in the foreground notification, putting the service in the foreground. */
    void updateNotification(String text) {
        // Kept so updateNotificationState can rebuild the notification with the same text.
        notificationText = text;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), actionIntent(getRewindAction()));
        // While Paused the middle button plays; in any other state, Preparing included, it pauses.
        if (playbackState == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), actionIntent(getPlayAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), actionIntent(getPauseAction()));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), actionIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), actionIntent(getSkipAction()));
        if (!foreground) {
            // From Android 10 on, the foreground call also names the media playback type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(getNotificationId(), builder.build(), getForegroundType());
            } else {
                startForeground(getNotificationId(), builder.build());
            }
            foreground = true;
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), builder.build());
        }
    }

    /** Redraws the notification's buttons for the current playback state. */
    void updateNotificationState() {
        // Only while in the foreground, so a state change after stop or fail does not bring the
        // notification back.
        if (foreground) {
            updateNotification(notificationText);
        }
    }

    private PendingIntent actionIntent(String action) {
        // Each button starts this service class with its own action. The shared request code 0
        // still gives separate pending intents because the actions differ, and Android 12 and
        // later require a mutability flag.
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void leaveForeground() {
        // Passing true removes the notification as well.
        stopForeground(true);
        foreground = false;
    }

    // ---- audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getFocusRequest() {
        // Built once, so abandonFocus hands back the very request that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // Skipped when already Focused, as after a transient loss; a denial leaves NoFocus.
        if (focusState != AudioFocus.Focused) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocus(getFocusRequest())
                    : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                focusState = AudioFocus.Focused;
            }
        }
    }

    void abandonFocus() {
        // If the release is not granted, focusState stays Focused.
        if (focusState == AudioFocus.Focused) {
            boolean released = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocus(getFocusRequest())
                    : focusListener.abandonFocus();
            if (released) {
                focusState = AudioFocus.NoFocus;
            }
        }
    }

    // ---- hooks for subclasses

    protected void onSourceChanged(String newSource) {
    }

    protected void onTrackProgress(String trackName, long progress) {
    }

    protected void onPlayStart() {
    }

    protected void onPlayPause() {
    }

    protected void onPlayStop() {
    }

    protected void onPlayComplete() {
    }

    // ---- state for the screens

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist does not stop the current track; the new playlist's playerState
        // updates on the next state change.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** True when a loaded track can be played or is playing. */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** True when the track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        // Every state but Stopped has a currentItem, set by prepare before Preparing.
        return playbackState != PlaybackState.Stopped && !currentItem.isAsset();
    }

    /** The position in ms, or -1 while no track is loaded. */
    public int getCurrentPosition() {
        // Also -1 while Preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when it is unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    String getTrackName() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The current track's name, or the no-track text while stopped. */
    public String getNowPlayingText() {
        // The no-track text also shows after fail, because fail sets Stopped.
        return playbackState == PlaybackState.Stopped ? getString(R.string.no_track) : getTrackName();
    }
}
