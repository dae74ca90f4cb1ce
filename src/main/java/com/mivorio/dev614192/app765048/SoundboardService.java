/*
 * A sound-playback service that maps start intents carrying fixed action strings onto the
 * inherited playback methods, and hands those same strings to the base class through the
 * get*Action methods. Playback enters through play, which rewinds a sound that is already playing
 * before delegating; once the player is prepared, onPrepared marks the state Playing and refreshes
 * the notification. Audio focus is tracked in the shared focusState field, and requestFocus and
 * abandonFocus only call the listener when that state would change. On API 26 and later they use
 * one cached AudioFocusRequest; below that they fall back to the stream-type calls. The progress
 * and lifecycle hooks do nothing.
 */
package com.mivorio.dev614192.app765048;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    @Override
    protected final void onSourceChanged(String newSource) {
    }

    /**
     * canPerform is checked before seekTo, so a player in a state that cannot seek is not asked
     * to. In that case play delegates without rewinding.
     */
    @Override
    final void play(Intent intent) {
        // Restart from the beginning if a sound is already playing
        if(playbackState == PlaybackState.Playing && player != null && player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO))
            player.seekTo(0);

        super.play(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the strings below, falls through to the
        // return without doing anything.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev614192.app765048.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev614192.app765048.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev614192.app765048.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev614192.app765048.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev614192.app765048.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev614192.app765048.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev614192.app765048.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev614192.app765048.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    final int getNotificationId() { return 1; }

    @Override
    final int getForegroundType() { return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK; }

    /**
     * These strings must match the ones tested in onStartCommand, so that intents built from them
     * are dispatched back to the matching method.
     */
    @Override
    public final String getPlayAction() { return "com.mivorio.dev614192.app765048.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.mivorio.dev614192.app765048.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.mivorio.dev614192.app765048.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.mivorio.dev614192.app765048.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.mivorio.dev614192.app765048.soundboard.action.REWIND"; }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set before the notification is refreshed. The text is the track name
        // followed by the localised playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotificationState();
    }

    @Override
    protected final void onTrackProgress(String trackName, long progress) {

    }

    @Override
    protected final void onPlayStart() {

    }

    @Override
    protected final void onPlayPause() {

    }

    @Override
    protected final void onPlayStop() {

    }

    @Override
    protected final void onPlayComplete() {

    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // The request is built once and cached, so abandonFocus passes the same request object
        // that requestFocus used. AudioManager needs that same object to release the focus.
        if (focusRequest == null) {
            // Transient focus that lets other apps duck. setWillPauseWhenDucked(true) stops the
            // system from ducking this stream automatically and leaves the response to
            // focusListener, and delayed gain allows the focus to be granted later.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestFocus() {
        boolean requestResult = false;
        // API 26 and later use the AudioFocusRequest overload; older versions request focus by
        // stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != AudioService.AudioFocus.Focused && focusListener != null)
                requestResult = focusListener.requestFocus(getFocusRequest());
        } else {
            if (focusState != AudioService.AudioFocus.Focused && focusListener != null)
                requestResult = focusListener.requestFocus(AudioManager.STREAM_MUSIC);
        }
        // focusState only changes when the request succeeds, so a failed or skipped call leaves
        // the state as it was and the next call tries again.
        if (requestResult)
            focusState = AudioService.AudioFocus.Focused;
    }

    @Override
    final void abandonFocus() {
        boolean releaseResult = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == AudioService.AudioFocus.Focused && focusListener != null)
                releaseResult = focusListener.abandonFocus(getFocusRequest());
        } else {
            if (focusState == AudioService.AudioFocus.Focused && focusListener != null)
                releaseResult = focusListener.abandonFocus();
        }
        // As in requestFocus, the state only moves to NoFocus when the listener reports that the
        // release succeeded.
        if (releaseResult)
            focusState = AudioService.AudioFocus.NoFocus;
    }
}
