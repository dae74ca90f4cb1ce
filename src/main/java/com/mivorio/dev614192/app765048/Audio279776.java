/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView and sends play, pause, skip
 * and stop requests to a bound AudioService as intents. It mirrors that service's state back into
 * the seek bar, title, play/pause buttons and list through broadcast receivers. The playlist
 * either comes straight from resource arrays or, when expandable, from a separate manager service
 * that loads, expands and saves it; the result comes back through that manager's static getter and
 * broadcasts. onStart binds the service and registers receivers and onStop undoes both, so
 * service-dependent code must allow audioService to be null. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the local and the service playlist, and a per-track
 * context menu offers track info, sound setting behind permission checks, and sharing.
 */
package com.mivorio.dev614192.app765048;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio279776 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop; the null check in onStart is what keeps a receiver from being registered twice
     * while the screen stays started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop; while it runs, its background work reads this activity's
     * playlist and both service references.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Text and scroll offset of the track-info dialog. applyTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and refreshTrackInfoViews
     * reads them, so a rebuilt dialog shows the same content at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info lookup is in flight and the task doing it. While pendingItem is non-null
     * a recreation saves it under GettingTrackInfo and the loading dialog starts the lookup again
     * from it; showTrackInfo and the loading dialog's cancel handler clear both.
     */
    AudioItem pendingItem;
    TrackInfoLoader pendingTask;
    /**
     * Uri that isNewBadHtml compares against: when a live stream's uri equals it, the metadata
     * lookup is skipped and empty info is shown instead. Being volatile, a write from another
     * thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Last text put in the title view by setTrackTitle. It is saved in the bundle so the title
     * survives recreation, and compared with the no_track string to decide whether to blank the
     * title when playback stops.
     */
    private String statusText;

    /**
     * playlistExpandable is true when the playlist is built by the manager service instead of
     * directly from resources; it gates the refresh in onRestart and the save in onStop.
     * pendingRefresh, when set, makes the next adapter setup or service connection start track 0.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean pendingRefresh;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible, making it flash while
     * playback is paused; blinkOn holds the phase for the next tick and nothing happens until the
     * label has been resolved.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Called when the service reports Paused, when a bound service is found paused, and after a
     * load finds the playing playlist paused.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the timer and forces the label visible, so blinking cannot leave the time hidden. Does
     * nothing while currentTimeView is still unresolved.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it or it was never found, then zeroes it and the
     * elapsed-time label; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes from preferences and redraws the two indicators; called after binding and
     * after a playlist arrives, since either can change what the indicators should show.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279776_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio279776_activity_title);
        // The controls layout is inflated into the stub at runtime; NO_ID leaves the inflated root
        // with whatever id its own layout gives it. If inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseVisibility swaps between them;
        // the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list and its layout manager must exist before any playlist path below, because
        // setupRecyclerAdapter and the receivers attach the adapter and scroll through them.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app-name resource as not yet looked up; it is used for the fallback share
        // text.
        if (appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog, status and toolbar state. restoringTrackInfo is true when a lookup was
        // in flight or the info dialog was open, which makes the playlist load below pass an age
        // limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last status line at once instead of waiting for the next service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing new is started. Otherwise an expandable playlist is requested from the
        // manager, while a plain one is built right here from the four resource arrays.
        if (!Audio279776_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio279776_track_types, R.array.Audio279776_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // MAX_AGE is 24 hours. On a fresh start a saved playlist up to a day old is
                // reused. When a dialog is being restored the age limit is 0, which forces a
                // reload from the source.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? Audio279776_PlaylistManager.MAX_AGE : 0L);
            } else {
                // Non-expandable path: the playlist is ready now, so the current shuffle and
                // repeat preferences are set on it and the adapter is attached immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheKey = "Audio279776/playlist_765048_614192_279776";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio279776_track_files, R.array.Audio279776_track_titles, R.array.Audio279776_track_descriptions, R.array.Audio279776_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupRecyclerAdapter();
            }
        } else {
            // playlistExpandable is recomputed only on a fresh start; after recreation the saved
            // flag is kept. While expansion is still running the refresh spinner is shown, or
            // deferred until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio279776_track_types, R.array.Audio279776_track_files);
            }
            if (Audio279776_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, findViewById(R.id.contentAdLayout));
        // Rotation is recorded once here; it stays -1 if no display is returned.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no palette text color yet, so colors come from the toolbar theme;
        // onToolbarSwatchReady later applies the palette's color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
        } else {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and asks it to start at the
                    // playlist's current index, or 0 when there is no playlist, passing player
                    // type 0 as given.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio279776.this, audioService.getClass());
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev614192.app765048.extra.TRACK_INDEX", playIndex);
                    playIntent.putExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio279776.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio279776.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to it as rewind and
                // skip intents; otherwise they only move the local cursor and redraw the list so
                // the highlighted row moves, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, Audio279776.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio279776.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, Audio279776.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio279776.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a
                // stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for error toasts; a type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * True only when both sides exist and the local playlist matches the one the service holds.
     * Most service-driven UI updates are gated on this, so broadcasts about a playlist from
     * elsewhere are ignored here.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) writing system settings needs a separate user grant; on older versions this
     * reports true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Used to hide and refuse the ringtone option when the phone type is NONE. Without a
     * TelephonyManager the device is treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the which argument; back
     * or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Preferences win: the stored name, default SEQUENTIAL, is parsed with valueOf, which throws
     * for a name that is not a constant. The playlist, then the service, then SEQUENTIAL are
     * consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String modeString = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            modeString = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and shuffles it, then does the same for the service's
     * playlist unless it already has the local order. After binding the two can be one object, and
     * that check keeps it from being shuffled twice. The choice is stored with commit, which
     * writes synchronously, and toasted unless the message is null or empty.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameContents;
                if (playlist != null) {
                    sameContents = servicePlaylist.hasSameOrder(playlist);
                } else {
                    sameContents = false;
                }
                if (!sameContents) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE is tinted with the stronger default text color; SEQUENTIAL and any other mode get
     * the shuffle icon in the dimmer indicator color. The SHUFFLE case keeps whichever drawable is
     * already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        String modeString = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            modeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The mode is set on the service and on the local playlist, then redrawn, committed to
     * preferences and toasted when a message is given. Menu selections pass null, so they change
     * the mode without a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK swaps to the repeat-one icon and
     * ALL_TRACKS keeps the plain icon; both active modes end up tinted with the default text
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid mode toggles replace the visible text
     * instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An override of -1 means none: the color then comes from the primary text color of the
     * toolbar_theme attribute, or stays at the current field value when that attribute is unset.
     * Any other value is used as given.
     */
    private int getDefaultTextColor(int overrideDefaultTextColor) {
        int defaultTextColor = this.defaultTextColor;
        if (overrideDefaultTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultTextColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            defaultTextColor = overrideDefaultTextColor;
        }
        return defaultTextColor;
    }

    /**
     * Secondary text color of the toolbar theme, falling back to the given default color when the
     * theme attribute is unset; used for inactive mode indicators.
     */
    private int getIndicatorColor(int defaultTextColor) {
        int indicatorColor = defaultTextColor;
        int toolbarThemeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, toolbarThemeId), defaultTextColor);
        }
        return indicatorColor;
    }

    /**
     * Recomputes both colors and tints the controls: play, pause, prev, next, title and both times
     * get the default color, the shuffle and repeat indicators the indicator color. Later
     * updateShuffleIcon and updateRepeatIcon calls retint the indicators by mode.
     */
    private void applyToolbarTheme(int overrideDefaultTextColor) {
        defaultTextColor = getDefaultTextColor(overrideDefaultTextColor);
        indicatorColor = getIndicatorColor(defaultTextColor);

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(defaultTextColor);
        }
        t = findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(defaultTextColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        t = findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(defaultTextColor);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog starts a live-stream
     * metadata lookup only when this returns true.
     */
    private boolean isNewBadHtml(String trackUri) {
        boolean isNewBadHtml = false;
        if (trackUri != null) {
            isNewBadHtml = !trackUri.equals(lastBadHtml);
        }
        return isNewBadHtml;
    }

    private void applyTrackInfo(AudioItem audioItem, FileInfo result) {
        // FileInfo.empty() is compared by identity. It means nothing was found, so only the
        // item's own title is shown.
        if (result != null && result != FileInfo.empty()) {
            // Example: item title Radio and stream title Song give Radio, two line separators,
            // then Song. The shoutcast block starts with the online text for a non-zero status,
            // else offline, followed by listener counts, peak, maximum and bitrate on separate
            // lines.
            String newLine = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + result.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            String shoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            shoutcast += newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            shoutcast += newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcast += newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcast += newLine + getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on every path here, so refreshTrackInfoViews hides
        // those rows; the description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the in-flight lookup at once, then replaces the loading dialog with the info dialog
     * at scroll offset 0. The handler was created on the main thread with the activity, so posting
     * to it runs the dialog calls there even when this is invoked from a worker thread.
     */
    void showTrackInfo(final AudioItem audioItem, final FileInfo result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_LOADING);
                    applyTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The PlaylistManager service takes the playlist through the static setCurrentPlaylist, because
     * the playlist is not sent in the intent. It must be set before startService runs.
     */
    private void expandPlaylist() {
        // The intent carries only resource ids, flags and the same file name that loadPlaylist and
        // savePlaylist use, since the playlist itself goes through setCurrentPlaylist. The spinner
        // shown at the end is hidden again on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in onStop.
        Intent expansionIntent = new Intent("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279776_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.cacheKey = "Audio279776/playlist_765048_614192_279776";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio279776_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expansionIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279776_track_files);
        expansionIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279776_track_titles);
        expansionIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279776_track_descriptions);
        expansionIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279776_track_types);
        expansionIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", "Audio279776_playlist.json");
        expansionIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expansionIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved playlist file, with a maximum age in milliseconds. The
     * reply comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes it expand from the resource arrays instead.
     */
    private void loadPlaylist(long maxPlaylistAgeInMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.action.LOAD", null, Audio279776.this, Audio279776_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", "Audio279776_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeInMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so the
     * RecyclerView keeps a single adapter. The list then scrolls to the row stored by
     * savePlaylistPosition, 0 when none was stored.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio279776));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int listIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With pendingRefresh set, track 0 is started if the service is preparing, or paused
            // on a different playlist; the flag is cleared once both the playlist and the service
            // exist.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isAlreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Remembers the action and track, then explains and opens the system write-settings screen for
     * this package. onActivityResult with REQUEST_WRITE_PERMISSION resumes the action; the
     * negative button, back or cancel resets the pending pair to -1.
     */
    private void requestWriteSettingsPermission(int soundGroup, int itemId) {
        pendingSoundGroup = soundGroup;
        pendingItemId = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614192.app765048"));
                                startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundGroup = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a telephony device. Each failure shows a toast; on success
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setSound(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio279776.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(Audio279776.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio279776.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setSoundIntent = new Intent(Audio279776.this, SetRingtoneService.class);
                        setSoundIntent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setSoundIntent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setSoundIntent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setSoundIntent);
                    }
                } else {
                    Toast.makeText(Audio279776.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio279776.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The pending pair is stored first because the permission flow may end in
     * onRequestPermissionsResult, which reads pendingItemId. With storage permission already
     * granted the sound is set at once; otherwise a rationale dialog or a direct request follows,
     * with the group as request code.
     */
    private void setSoundWithPermission(int soundGroup, int itemId) {
        pendingSoundGroup = soundGroup;
        pendingItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then ask for the permission if the user agrees.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio279776.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundGroup
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundGroup = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // The menu group doubles as the permission request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundGroup
                );
            }
        } else {
            // Example: group 2 (GROUP_NOTIFICATION) calls setSound with TYPE_NOTIFICATION; a group
            // outside 1 to 3 sets nothing but still clears the pending pair.
            switch (soundGroup) {
                case GROUP_RINGTONE:
                    setSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Pause is shown only when the caller says playing and the service holds this playlist; in
     * every other case play is visible and pause is gone.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showingPlay = true;
        if (playing && isPlaylistPlaying()) {
            showingPlay = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has an item there and the service is bound,
     * hands over the playlist and starts that index with autoplay off. trackTitleView is nulled so
     * the following updateSeekBar takes the title from the service again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio279776.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614192.app765048.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the connection is not up yet, a bind with the same intent is made and
                // serviceConnection updates the seek bar once connected; bindRequested stops
                // onStart from binding a second time.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
        } else {
            playTrackAt(position);
        }
    }

    /**
     * Each entry's item id is the track position and its group id the action, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the ringtone
     * entry also needs a telephony device.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A menu item id of -1 goes straight to the superclass. Known groups report handled even when
     * a guard inside skips the action; unknown groups return the superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    // Without the write-settings grant the system settings screen is requested
                    // first; with it, storage permission is checked next and then the sound is
                    // set.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(GROUP_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(GROUP_RINGTONE, itemId);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(GROUP_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(GROUP_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(GROUP_ALARM, itemId);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        // Share text comes from describeItem for the chosen track; shareIntent
                        // stays null after an error toast so startActivity is skipped.
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareMessage = describeItem(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(Audio279776.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(Audio279776.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens the loading dialog; onPrepareDialog then starts the
                // lookup whose result fills the info dialog.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_LOADING);
                        }
                    }
                    break;
                // Download and cache both skip live streams and items that are not downloadable.
                // With the cache service bound the call is direct; otherwise an intent starts the
                // service with the uri and an AUTOPLAY extra equal to the call's last argument,
                // true here and false for cache.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and play-next both start the chosen track at once through playTrackAt.
                case GROUP_PLAY: {
                    playTrackAt(itemId);
                }
                break;
                case GROUP_PLAY_NEXT: {
                    playTrackAt(itemId);
                }
                break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; other rows are ignored.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio279776.this, audioService.getClass()));
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio279776.this, audioService.getClass()));
                    }
                    break;
                // For the current track of the service's playlist the service also seeks to 0; in
                // both branches the saved progress for the uri is set to 0 when the cache service
                // is bound. The list is redrawn only when something was cleared.
                case GROUP_CLEAR_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean progressCleared;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            progressCleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            progressCleared = true;
                        } else {
                            progressCleared = false;
                        }
                        if (progressCleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent that starts it.
                case GROUP_CLEAR_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Context-menu group ids. GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM (1 to 3) double
     * as permission request codes, which onRequestPermissionsResult matches before passing other
     * codes to the superclass.
     */
    private static final int GROUP_TRACK_INFO = 6;

    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CLEAR_CACHE = 19;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NEXT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CLEAR_PROGRESS = 18;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; other ids
     * go to the superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult; it differs from the
     * group ids used as permission codes.
     */
    private static final int REQUEST_WRITE_PERMISSION = 50;

    /**
     * -1 in either field means no sound action is waiting for a permission answer.
     */
    private int pendingSoundGroup = -1;
    private int pendingItemId = -1;

    private int displayRotation = -1;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;

    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    private Cache.Listener cacheObserver;

    /**
     * Initial colors; applyToolbarTheme recomputes them, and the default text color keeps this
     * value when there is no override and no toolbar theme.
     */
    private int defaultTextColor = -536870913;
    private int indicatorColor = -536870913;

    private int toolbarColor;

    int appNameResId = -1;

    /**
     * Re-read from preferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Feature switches checked when building and handling the context and options menus.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity on the main thread, so every posted runnable runs there.
     */
    private final Handler handler = new Handler();

    /**
     * If the menu item already exists the spinner view is attached now; otherwise
     * startProgressWhenReady records the request and onCreateOptionsMenu applies it once the item
     * is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred request; called when expansion ends, on
     * ERROR_EXPANDING and in onStop.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614192.app765048.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, since the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.action.SAVE", null, Audio279776.this, Audio279776_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", "Audio279776_playlist.json");
        Audio279776_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds the share line for a track. Example: title Song, artist A, no album, year 1999 give
     * Song (A, 1999); a shareable link appends a space and the uri. Without a title the uri alone
     * is used, and the result is wrapped in the listening_to string even when empty.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (audioItem.isShareableLink()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Resolves the elapsed-time view on first use and caches it; nothing is written while the
     * layout lacks it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Also records the text in statusText, which is saved in the bundle and checked by
     * AudioServiceReceiver when playback stops.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Updates the seek bar and elapsed time and re-posts itself after 1000 ms while the service is
     * playing, so the loop ends by itself once playback pauses or stops. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()  {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is fetched fresh because onStop drops it. It is enabled only while the service
     * plays this playlist; once the service is prepared its maximum becomes the duration, position
     * and both time labels are filled, and the progress loop starts if playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (audioService != null && isPlaylistPlaying) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means playTrackAt or onStop reset it, so the title is
                    // taken from the service now.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false and are
                        // ignored, so the progress loop never seeks the service; a user drag seeks
                        // only when this playlist is playing.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles replies from the playlist manager. On LOADED and EXPANDED the new playlist is taken
     * from the manager's static getter, given the stored repeat and shuffle modes, and put into
     * the field, the adapter and, when the check below allows, the service.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, since it compares the service's playlist
                // with the old local one: the service takes the new list only if it had none or
                // held this screen's playlist.
                boolean serviceTakesPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio279776_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();
                    // After a load the playlist is saved back through the manager, then the seek
                    // bar and blinking are synced with a service that may already be paused on it.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays and the
                // spinner shown.
                expandPlaylist();
            } else if ("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio279776_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING is acted on, by hiding the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service holds this screen's playlist. State changes
     * update the seek bar, buttons, blinking and title, then redraw the list so row states follow.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Stopped zeroes progress, shows play, stops blinking and blanks the title
                        // unless it already reads no_track.
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseVisibility(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                        }
                        break;
                        // Paused shows play and makes the elapsed time flash.
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            startBlinking();
                        }
                        break;
                        // Preparing shows the upcoming title and the pause button and resets
                        // progress to 0:00 before the track has a duration.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev614192.app765048.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev614192.app765048.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.mivorio.dev614192.app765048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes no_track. Non-empty text is blanked while the
                    // service is stopped and the current title is not no_track, so a stopped
                    // player keeps a clear title line.
                    String displayText = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.NOW_PLAYING_TEXT");
                    if (displayText != null && displayText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            displayText = "";
                        }
                    } else {
                        displayText = getString(R.string.no_track);
                    }
                    setTrackTitle(displayText);
                } else if ("com.mivorio.dev614192.app765048.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev614192.app765048.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private static boolean autoPlayEnabled = true;

    /**
     * Set by serviceConnection and cleared in onDestroy; serviceBound and bindRequested tell
     * onStop whether it has to unbind.
     */
    private AudioService audioService;
    private boolean serviceBound;

    /**
     * Set by cacheConnection; while it is null the download, cache and delete actions start
     * AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On bind the service instance comes from the binder's reference. A service with no or an
     * empty playlist gets this one with autoplay off; a service already holding a matching
     * playlist has it adopted, so activity, adapter and service share one object and one current
     * index.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at this screen's own store file as soon as it binds.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio279776_cache.dat");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
     * the player state and current track, in this activity's private preferences;
     * setupRecyclerAdapter scrolls back to that row.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a new playlist to the bound service while keeping its place. When the service's list
     * differs in content from the local one but matches the new one, the playing track is found
     * again in the new list, by item then by uri; a service on a non-matching list keeps it.
     * Example: service on uri U, old index 3, U at 5 in the new list, so 5 becomes current.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist == null) {
            } else {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.isDebug();
                    if (!oldPlaylist.contentEquals(playlist)) {
                        if (oldPlaylist.matches(newPlaylist)) {
                            int oldIndex = oldPlaylist.getCurrentIndex();
                            if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                                AudioItem audioItem = audioService.getCurrentItem();
                                if (audioItem != null) {
                                    oldIndex = newPlaylist.indexOf(audioItem);
                                    if (oldIndex == -1) {
                                        oldIndex = newPlaylist.indexOfUri(audioItem.uri);
                                    }
                                } else {
                                    oldIndex = -1;
                                }
                            }
                            if (newPlaylist.isValidIndex(oldIndex)) {
                                newPlaylist.setCurrentIndex(oldIndex);
                            }
                        } else {
                            return;
                        }
                    }
                    // The new playlist inherits the service's playback state before it replaces
                    // the service's list.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Reconciles cache records with the files and the player in the background; activity must be
     * set before execute. Per track, a downloaded flag is cleared when caching is unavailable or
     * the file is gone; with the audio service bound, queued items are downloaded again when
     * allowed, stale PLAYING or STREAMING marks become STOPPED, and the current track gets
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio279776 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changesMade = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean allowDownload = NetworkPrefs.isCacheAvailable();
                    boolean allowQueued = NetworkPrefs.isQueuedDownloadAllowed();
                    if (activity.audioService != null) {
                        boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                        AudioItem currentItem;
                        if (isCurrentPlaylist) {
                            currentItem = activity.audioService.getCurrentItem();
                        } else {
                            // With another playlist playing, currentItem is AudioItem.empty(), and
                            // the current-track update below is additionally gated on
                            // isCurrentPlaylist.
                            currentItem = AudioItem.empty();
                        }
                        int itemCount = activity.playlist.size();
                        for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        // Example: an item marked downloaded whose file no longer
                                        // exists is set to not downloaded and changesMade becomes
                                        // true, so the list is redrawn afterwards.
                                        if (!allowDownload || !activity.isFileCached(uri)) {
                                            activity.audioCacheService.setDownloaded(uri, false);
                                            changesMade = true;
                                        }
                                    }
                                    CacheItem.Status currentStatus = cacheItem.status;
                                    if (allowQueued && currentStatus == CacheItem.Status.QUEUED) {
                                        if (audioItem.isDownloadable()) {
                                            if (!audioItem.stream.isLive()) {
                                                activity.audioCacheService.download(audioItem.uri, false, false);
                                            }
                                        }
                                    } else {
                                        if ((currentStatus == CacheItem.Status.PLAYING
                                                || currentStatus == CacheItem.Status.STREAMING)
                                                && (!isCurrentPlaylist || !isCurrentTrack))
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            changesMade = true;
                                        }
                                    }
                                }
                                if (isCurrentPlaylist && isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                            changesMade = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                            changesMade = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    } else {
                        int itemCount = activity.playlist.size();
                        for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        if ( ! allowDownload || !activity.isFileCached(uri)) {
                                            activity.audioCacheService.setDownloaded(uri, false);
                                            changesMade = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean)result;
            if (! isCancelled() && changesMade) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True while the track-info dialog should be up; saved in the bundle and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Toast toast;
    private SeekBar seekBar;

    /**
     * Checks the shuffle and repeat radio items from preferences each time the menu is prepared,
     * so they follow changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkableItemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkableItemId = R.id.shuffle_mode_off;
                }
                MenuItem checkableItem = subMenu.findItem(checkableItemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkableItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkableItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkableItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkableItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkableItem = subMenu.findItem(checkableItemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set; it is remembered so
     * showRefreshAction can attach the spinner, and a spinner request made before the menu existed
     * is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * A running info lookup is cancelled and the pending item and service reference dropped when
     * the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // A pause leaves the blink timer running; it would go on holding this activity.
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position is saved on each pause so setupRecyclerAdapter can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Repeat items act only when a playlist exists. Refresh saves the list position and re-expands
     * from resources. Share prefers the service's now-playing text and shareable uri when it is
     * prepared, then the local current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            // Reports that there is no current track whenever chosen.
            case R.id.goto_current_track: {
                Toast.makeText(Audio279776.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio279776.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
            }
            break;
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareableLink()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
            }
            break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * DIALOG_LOADING is an indeterminate progress dialog whose cancel stops the lookup and removes
     * the dialog so it is rebuilt next time. DIALOG_TRACK_INFO inflates the info layout into
     * trackInfoView, which refreshTrackInfoViews and onSaveInstanceState read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOADING:{
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
            }
            break;
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each showing, so the loading case starts the lookup from pendingItem. Live
     * streams use the metadata task unless their uri equals lastBadHtml; other items use the asset
     * task when they are assets and the uri task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoViews();
        } else if (id == DIALOG_LOADING) {
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                if (audioItem.stream.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoLoader.TrackInfoCallback urlListener = new Audio279776_StreamStatusCallback(this, audioItem);
                        MetadataTask urlInfoTask = new MetadataTask(urlListener);
                        pendingTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, FileInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoLoader.TrackInfoCallback streamListener = new Audio279776_TagInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(streamListener);
                        pendingTask = assetInfoTask;
                        try {
                            String trackUri = audioItem.uri;
                            String assetFolder = playlist.folder;
                            // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                            // empty folder uses the uri alone.
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + trackUri : trackUri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(DIALOG_LOADING);
                                        applyTrackInfo(audioItem, FileInfo.empty());
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UriInfoTask streamInfoTask = new UriInfoTask(streamListener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(DIALOG_LOADING);
                        showingTrackInfo = false;
                        pendingTask = null;
                        pendingItem = null;
                    }
                });
            }
        }
    }

    /** Fills the track-info views from the trackInfo* fields; the views exist once the dialog was created. */
    void refreshTrackInfoViews() {
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // A missing title falls back to track_has_no_title. Each later section
                    // (artist, album, year, shoutcast, description) shows its heading, divider and
                    // text only when its field is non-empty, otherwise all three are hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        t.setText(trackInfoTitle);
                    } else {
                        t.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posting defers the scroll until the view has been laid out with the new
                        // text, then restores the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    /** A track-info dialog about to be shown for a new lookup starts scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Refresh menu item that the spinner is attached to; null when the menu has no refresh item.
     */
    private MenuItem refreshItem;

    /**
     * needRefreshAction keeps the refresh item in the menu; startProgressWhenReady holds a spinner
     * request until the menu exists. Both are saved in the bundle.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Back from the background, an expandable playlist is refreshed by the manager's recorded
     * status: EXPANDED expands again and SAVED loads with the normal age limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio279776_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio279776_PlaylistManager.MAX_AGE);
            }
        }
    }

    /**
     * Request codes are the sound groups from setSoundWithPermission. A grant sets the sound for
     * pendingItemId; an empty result array means the request was cancelled. The pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }break;
            case GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundGroup = -1;
        pendingItemId = -1;
    }

    /**
     * After the write-settings screen, the stored action resumes only when the grant now exists
     * and both pending values are set; that call may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingSoundGroup != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingSoundGroup, pendingItemId);
                }
            } else {
                pendingSoundGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean bindRequested;
    private boolean blinkOn;

    /**
     * Saves the lookup in flight, the dialog text and the info dialog's live scroll offset, plus
     * toolbar flags and the status line, under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type, binds the audio service unless it is bound or a bind is pending,
     * registers each of the three receivers if it is not registered yet, and syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if ( ! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev614192.app765048.audio.action.START", null, Audio279776.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614192.app765048.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614192.app765048.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614192.app765048.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614192.app765048.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614192.app765048.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614192.app765048.Audio279776.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache task, unbinds, unregisters receivers and drops cached views, so onStart rebuilds all
     * of it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio279776_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still on its way is undone too, so onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Marks the instance as being retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A palette color of -1 leaves the controls background alone; the swatch text color is passed
     * on to applyToolbarTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int swatchTextColor) {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

}
