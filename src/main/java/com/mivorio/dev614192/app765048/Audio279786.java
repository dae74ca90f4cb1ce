/*
 * Lists a playlist's tracks and controls their playback through a bound AudioService. It sends the
 * service intents for play, pause, stop, skip and rewind, and mirrors its broadcasts in the seek
 * bar, buttons and title. The playlist comes either straight from resource arrays or, when
 * expandable, from Audio279786_PlaylistManager, which loads, expands and saves it and reports back
 * by broadcast. onStart binds the service and registers the receivers, and onStop undoes both, so
 * live updates arrive only in between. A per-track context menu sets sounds after permission
 * checks, shares, shows track info or drives the cache service, and shuffle and repeat modes
 * persist in shared preferences.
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
import android.text.format.DateUtils;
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

/**
 * Activity that lists the audio tracks and controls their playback.
 */
public class Audio279786 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of the activity shares one checker; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
	 * under "StatusText", and compared with the no_track string when a stop or a now-playing
	 * change decides whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It stays null until the first bind
	 * completes, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of the track-info dialog (id 2), inflated once in onCreateDialog.
     * refreshTrackInfoViews fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Track info shown in the track info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are written by showTrackInfo and read by refreshTrackInfoViews. They
     * are also saved and restored with the instance state, so a recreated activity can redraw the
     * dialog without looking the track up again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to load, and it is cleared when the lookup finishes, fails or is cancelled. When
     * non-null it is saved as a parcelable, and restoring it counts as track info in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader. It is kept so the progress dialog's cancel listener and onDestroy
     * can cancel it, and it is reset to null by showTrackInfo.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastBad. A match skips the metadata
     * request and shows empty info instead. The value is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that needs Audio279786_PlaylistManager to
     * load or expand it. It gates the saves in onStop and the reloads in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * available, either in onServiceConnected or in setupRecyclerAdapter. Each of those paths
     * resets it to false.
     */
    private boolean pendingStart;
    /**
     * Set to true when the activity hands over a non-configuration instance, and reset in every
     * onPause.
     */
    private boolean wasRetained;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request once the item is created.
	 */
	private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is saved across recreation so the menu
     * matches the playlist kind.
     */
    private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and refreshTrackInfoViews does nothing while it is false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
    private CacheStatusTask cacheSyncTask;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
	 * share texts use it as their fallback.
	 */
	int appNameResId = -1;
	private TextView trackTitleView;

    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (track position) remember
     * a sound request while a permission dialog or the system settings screen is open. -1 in
     * either field means no request is waiting.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so rapid mode changes replace the text on screen instead of
     * queueing one toast per change.
     */
    private Toast toast = null;

    /**
     * Both colors are placeholders that applyThemeColors overwrites in onCreate and again whenever
     * a toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;


    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
     * is called, so onStart and playTrack do not bind a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Cancelled and dropped in onStop so it does not outlive the visible activity.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * Filled by cacheConnection. The context menu and CacheStatusTask use it directly when present
	 * and fall back to service intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	/**
	 * These flags gate both adding the matching context menu entries and acting on them when an
	 * entry is selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    /**
     * Phase of the paused-state blink: each blinkTimer tick applies the current value to the time
     * view and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the runnables it receives run on the main thread. Dialog work
     * from the info loaders is posted through it for that reason.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

    /**
     * Rotation of the default display at creation.
     */
    private int lastRotation = -1;

    /**
     * Ties the activity to the AudioService after a bind. On connect it reconciles the service's
     * playlist with the local one and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
            // The seek bar is refreshed here because audioService has only just been set, and
            // every earlier refresh found it null.
            updateSeekBar();

            // A service that is already paused at connect time gets the blinking time display at
            // once, matching what a Paused broadcast would trigger.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

			// Three outcomes. If the service holds a non-empty playlist that matches the local
			// one, the service's object replaces the local one, so both share one instance and the
			// adapter is repointed. If the service holds nothing or an empty list, the local
			// playlist is pushed to it. If it holds a different playlist, nothing is changed and
			// the service keeps its own.
			if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                }

                // pendingStart plays track 0 only when a playlist exists; without one the flag
                // stays set for setupRecyclerAdapter.
                if (pendingStart) {
					playTrack(0);
					pendingStart = false;
				}
			}
            // Icons are drawn from the saved preferences, which take priority over the modes
            // stored in either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service. On connect it selects this activity's cache file,
	 * and on disconnect it forgets the service so later calls use intents instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The cache service is switched to a file named after this activity, so each audio
			// screen keeps its own cache records.
			cacheService.switchCache("Audio279786_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheSyncTask is dropped together with the connection it depended on.
			cacheSyncTask = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279786_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent activities come from a string-array resource rather
		// than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Playback buttons do not call the service directly. They send it intents through
     * startService, built from the action strings the service reports, so the service also handles
     * them when it is not bound.
     */
    @Override
	public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands over the local playlist and its current index, or index 0 when there
                // is no playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                controlIntent.putExtra("com.mivorio.dev614192.app765048.extra.TRACK_INDEX", trackIndex);
                controlIntent.putExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);
                startService(controlIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist. Otherwise
            // only the local cursor moves, and the list is redrawn so the highlighted row follows.
            if (isPlayingCurrentPlaylist()) {
                Intent controlIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(controlIntent);
            } else {
                // The service isn't playing this playlist, so only the local playlist is moved
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent controlIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(controlIntent);
            } else {
                // The service isn't playing this playlist, so only the local playlist is moved
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; the other mode shown in the toast
            // text comes from resources.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
	}

	/**
	 * Looks the view up lazily and caches it. onStop and playTrack reset the cache to null, which
	 * also tells updateSeekBar to reload the title from the service.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Same lazy lookup and caching as setTrackTitle, for the elapsed-time and total-time labels.
	 */
	private void setCurrentTimeText(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	private void setTotalTimeText(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	/**
	 * Negative positions, which the adapter can report for a row without a valid position, are
	 * ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The local index always moves first. Playback starts only if the adapter has an item at that
	 * position and the service is known; otherwise the call only moves the cursor.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? ((PlaylistAdapter)adapter).getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				// The service gets the whole local playlist plus an explicit TRACK_INDEX, with
				// autoplay off, so it starts exactly the tapped row.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				controlIntent.putExtra("com.mivorio.dev614192.app765048.extra.TRACK_INDEX", position);
				startService(controlIntent);
				// Clearing the cached view makes the next updateSeekBar fetch the new now-playing
				// text from the service.
				trackTitleView = null;

				// When not yet bound, the same control intent is used to bind, and
				// onServiceConnected refreshes the controls later; when bound, they are refreshed
				// now.
				if (!serviceBound) {
					serviceBinding = true;
					this.bindService(controlIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Each entry encodes its action in the group id and the track position in the item id, which
	 * onContextItemSelected decodes. Groups 1 to 3 are the sound types, 4 is share and 6 is track
	 * info.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem playlistItem = playlist.getItem(position);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only where isTelephonyAvailable reports a phone radio.
			if (ringtoneMenuEnabled && isTelephonyAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the track position and the group id the action; an id of -1 is passed to
	 * the superclass untouched. Groups 1 to 3 double as pendingType values and permission request
	 * codes.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = true;
		int position = item.getItemId();
		if (position != -1) {
			int type = item.getGroupId();
			switch (type) {
				case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings permission, the request is parked in
                        // pendingType and pendingIndex. The system screen is then opened, and
                        // onActivityResult resumes the request with code 50.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            showWriteSettingsDialog(1, position);
                        }
                    }
					break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            showWriteSettingsDialog(2, position);
                        }
                    }
                    break;
                case 3:
					if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            showWriteSettingsDialog(3, position);
                        }
                    }
					break;
                case 4:
					if (shareMenuEnabled) {
						// The share text is the track's now-playing text, or the listening_to text
						// with the app name when that comes back empty. No intent is sent if the
						// playlist or item is missing.
						String shareText = "";
						Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String audioItemText = buildNowPlayingText(audioItem);
                                if (audioItemText.length() != 0) {
                                    shareText = audioItemText;
                                }
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.stream.isLive()) {
                                // The item is stored before showDialog(3) because onPrepareDialog
                                // reads pendingTrackInfoItem to choose and start the loader.
                                pendingTrackInfoItem = trackItem;
                                showDialog(3);
                            } else {
                                pendingTrackInfoItem = trackItem;
                                showDialog(3);
                            }
                        }
                    }
					break;
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            // Groups 11 and 12 queue a download only for downloadable, non-live
                            // items. They go through the bound cache service when possible and
                            // otherwise start it with a DOWNLOAD intent. 11 asks for playback
                            // afterwards; 12 does not.
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.stream.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.uri, false, true);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", cacheItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.stream.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.uri, false, false);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", cacheItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the selection is
                        // ignored.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start playback at the selected row.
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
				    // Pause (16) and stop (17) act only when the service holds this playlist and
				    // the row is its current track, so a menu opened on another row does nothing.
				    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(controlIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(controlIntent);
                        }
                    }
                    break;
                case 18:
				    if (audioService != null && playlist != null) {
				        boolean changed = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position)) {
				            // Restart (18) on the playing track seeks to 0 and resets its cached
				            // progress. On any other row only the cached progress is reset, and
				            // only when the cache service is bound. The list is redrawn only if
				            // something changed.
				            audioService.startIndex = 0;
				            audioService.setAutoPlay(false);
				            audioService.seekTo(0);
				            if (cacheService != null) {
				                cacheService.setProgress(playlist.getUri(position), 0);
                            }
				            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
				            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            // Deletion (19) uses the bound cache service if present, otherwise a
                            // DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteItem(cacheItem.uri);
                            } else {
							    Intent cacheIntent = new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							    cacheIntent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", cacheItem.uri);
							    startService(cacheIntent);
                            }
						}
                    }
					break;
				default:
                    processed = super.onContextItemSelected(item);
					break;
			}
		} else {
            processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Request 50 is the return from the system write-settings screen. If the permission is now
	 * granted, the parked sound request continues through setSoundWithPermission, which may still
	 * ask for storage access; otherwise the request is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters. The controls stub is inflated before the buttons are looked up, the recycler
     * is set up before any playlist can reach it, and the saved state is read before the load
     * decision uses showingTrackInfo.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio279786_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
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


		// The recycler must exist in the layout. playTrack, onClick and the receivers call
		// recyclerView.getAdapter() without a null check.
		recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
			appNameResId = AppStrings.getAppNameResId(this);
		}

        boolean savedTrackInfo = false;
		// Restores everything onSaveInstanceState wrote. A restored pendingTrackInfoItem marks a
		// lookup that was in progress, which changes the maximum playlist age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
                savedTrackInfo = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Any restored request to auto-play is discarded here, so a recreated screen never starts
		// a track on its own.
		pendingStart = false;

		// If the manager is idle, an expandable playlist is loaded from file and a plain one is
		// built at once from the resource arrays. If the manager is busy, its pending broadcast
		// will deliver the playlist, so a fresh start only recomputes the flags, and the spinner
		// is shown while an expansion runs.
		if (!Audio279786_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio279786_track_types, R.array.Audio279786_track_files);
            if (playlistExpandable) {
                // An expandable playlist needs the refresh action
                needRefreshAction = true;
                // Unless track info is being shown, a saved playlist older than a day is not used
                long maxAge = (!showingTrackInfo && !savedTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                // Example: on a fresh start with no dialog involved, maxAge is
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms); while track info is shown or being
                // fetched it is 0.
                startPlaylistLoad(maxAge);
            } else {
                // Manually expand a playlist from XML arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio279786/playlist_765048_614192_279786";
                expander = expander.fromResources(this, R.array.Audio279786_track_files, R.array.Audio279786_track_titles, R.array.Audio279786_track_descriptions, R.array.Audio279786_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // The built playlist is available synchronously, so the adapter can be set up
                // right away, before any service connection.
                playlist = expander.build();
                setupRecyclerAdapter();
            }
		} else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio279786_track_types, R.array.Audio279786_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio279786_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        // Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the int -1, so this call takes the no-swatch branch of applyThemeColors
        // and uses the toolbar theme's text colors.
        applyThemeColors(0xFFFFFFFF);

    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	protected void onPause() {
		super.onPause();
		// The list position is stored on every pause, so setupRecyclerAdapter can scroll back to
		// it.
		savePlaylistState();
        wasRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
	protected void onUserLeaveHint() {
    }

	/**
	 * On return to an expandable playlist, the manager's stored status decides the reload.
	 * EXPANDED triggers a new expansion, SAVED reloads from file with a one-day age limit, and
	 * other statuses leave the current list alone.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio279786_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	/**
	 * The scroll position is written only while the info dialog is showing. Otherwise the key is
	 * absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY() ;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saving progressPending keeps a spinner request alive across recreation until the refresh
		// menu item can show it.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /**
     * Marks that the activity is being recreated with a retained instance; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();

        // The loader is cancelled because its callback would otherwise post dialog work to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		audioService = null;
        // A pause leaves the blink timer running; it would go on holding this activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
	}

	/**
	 * A title color of -1 means no swatch, so the controls keep their background. The body color
	 * still goes to applyThemeColors, where -1 selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
	}

	/**
	 * Each start refreshes the player type, binds the service unless a bind is done or pending,
	 * and registers each of the three receivers once. The seek bar is refreshed last so it
	 * reflects any state the service already has.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent controlIntent = new Intent("com.mivorio.dev614192.app765048.audio.action.START", null, this, AudioService.class);
			controlIntent.putExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);
			bindService(controlIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and unregistered in onStop, so service and manager
		// broadcasts reach the activity only while it is started.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev614192.app765048.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev614192.app765048.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev614192.app765048.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev614192.app765048.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev614192.app765048.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

		updateSeekBar();
	}

	/**
	 * The teardown mirrors onStart. Receivers and cached views are nulled so the next onStart
	 * registers and looks them up again, and the spinner is hidden because the receiver that would
	 * hide it is gone.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written to file unless a save or an expansion is running in the manager.
		if (playlistExpandable && !Audio279786_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		// Cache status checks are cancelled when the activity stops.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// A bind still on its way is undone too, so onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the seek bar reference also stops progressUpdater, which reschedules itself
		// only while seekBar is non-null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * The bar is enabled only while the service holds this playlist. Its maximum is the service
	 * duration, and a position or duration of -1 shows as "0:00". While playing, progressUpdater
	 * is scheduled 1000 ms later, and the change listener is attached again on every call.
	 */
	private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached title view was
                    // dropped, in onStop or playTrack, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is in the service. The
                // elapsed-time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
								}
							    setCurrentTimeText(TimeFormatter.format(progress));
						    }
                        }
					}
				});
				// audioService is non-null in this branch, so the play and pause buttons follow
				// its playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Exactly one of play and pause is visible. isPlaying is combined with
     * isPlayingCurrentPlaylist, so playback of another playlist still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the service's broadcasts in the controls, but only while the service holds this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Every broadcast is dropped when the service is on a different playlist, so another
            // screen's track never changes this one's controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for null
                    // or any other string.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button, so the controls switch
                            // before audio starts. It also stops the blink, makes the time visible
                            // and resets the bar to 0.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and time, shows the play button and ends the
                        // blink. The title is blanked unless it already shows the no_track text,
                        // which stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pause starts the blinking elapsed time, and the Playing and Stopped
                        // handlers stop it again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after every state change so the list's playing and paused marks
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev614192.app765048.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev614192.app765048.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev614192.app765048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.NOW_PLAYING_TEXT");
                    // Example: an empty NOW_PLAYING_TEXT shows no_track. Non-empty text received
                    // while the service is Stopped becomes "" unless the title already reads
                    // no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev614192.app765048.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev614192.app765048.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; a broadcast without
                    // one changes nothing.
                    String msg = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
		}
	}

	/**
	 * Ticks the bar and elapsed time once a second. It reschedules itself only while the service
	 * reports playing, so pausing, stopping or a nulled seekBar ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
			}
		}
	};

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started on pause
     * and stopped on Preparing, Playing, Stopped and onDestroy, which also restore visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Supplies the layout that the superclass sets as the content view.
     */
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the action bar with its own icon when showShareAction is set, and
		// removed otherwise.
		if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else {
			menu.removeItem (R.id.share);
		}

        // The refresh item is kept, and remembered for the spinner, only for playlists that need
        // it. A spinner requested earlier is attached now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
        } else {
			refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Check marks in the shuffle and repeat submenus are recomputed from the saved modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(modeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = 0;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(modeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Repeat items act only when a playlist exists. The shuffle items still report false after
	 * acting, so the superclass also receives them, as it does every unhandled id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            // The share text is built from the prepared service, then from the local playlist's
            // current item, and finally from the app name. For example, a title "Song" with a
            // shareable link gives the listening_to text for "Song" followed by a space and the
            // uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int playlistPos = playlist.getCurrentIndex();
                    if (playlistPos != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                break;
			// The list position is saved before a manual expansion replaces the playlist.
			case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
				break;
            default:
                processed = false;
                break;
		}

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Dialogs 2 (track info) and 3 (progress) are created once per id and reused until
     * removeDialog. onPrepareDialog refreshes them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id){

        Dialog dialog = null;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader, forgets the item and removes
                // the dialog, so the next lookup builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Preparing dialog 3 starts the lookup, so every showDialog(3) starts a new loader for
        // pendingTrackInfoItem.
        if (id == 2) {
			refreshTrackInfoViews();
        } else if (id == 3) {
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                // Live streams go to MetadataTask unless their uri equals lastBadHtml; in that
                // case empty info is shown immediately.
                if (trackInfoItem.stream.isLive()) {
                    if (isDifferentFromLastBad(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        TrackInfoLoader.TrackInfoCallback callback = new Audio279786_StreamStatusCallback(this, trackInfoItem);
                        trackInfoTask = new MetadataTask(callback);
                        trackInfoTask.execute(new String[] {trackInfoItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, FileInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackInfoItem;
                    TrackInfoLoader.TrackInfoCallback callback = new Audio279786_TagInfoCallback(this, trackInfoItem);
                    // Assets are opened from the playlist folder when one is set: a folder "a" and
                    // uri "b.mp3" open "a/b.mp3". Other items are loaded by uri.
                    if (trackInfoItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String assetPath = trackInfoItem.uri;
                            String assetDirectory = playlist.folder;
                            if (assetDirectory != null && !"".equals(assetDirectory)) {
                                assetPath = assetDirectory + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                            ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and empty
                            // info is shown on a later main-thread pass.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfoItem, FileInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new UriInfoTask(callback);
                        trackInfoTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // Without an item there is nothing to load, so the dialog is removed in a posted
                // runnable after the current show completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
	}

    /** Fills the track-info views from the trackInfo* fields; the views exist once the dialog was created. */
    void refreshTrackInfoViews() {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its string is non-empty and hides all three with GONE
			// otherwise. A missing title shows track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
				    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				        titleText.setText(trackInfoTitle);
                    } else {
				        titleText.setText(getString(R.string.track_has_no_title));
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

                        // The saved scroll offset is applied in a posted runnable, after the
                        // description text has been laid out and the scroll range exists.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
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

	// Starts Audio279786_PlaylistManager to expand the playlist
	private void expandPlaylist() {
        // Expand the playlist, then automatically save it
        Intent managerIntent = new Intent("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279786_PlaylistManager.class);
        // The manager receives an empty playlist skeleton through a static setter, with the
        // resource array ids and file name as extras. It expands and then saves the playlist, and
        // replies with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio279786/playlist_765048_614192_279786";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio279786_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279786_track_files);
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279786_track_titles);
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279786_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279786_track_types);
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", "Audio279786_playlist.json");
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it, or
        // until onStop does.
        showRefreshAction();
	}

    private void showRefreshAction() {
        // If the refresh item does not exist yet, the request is kept in progressPending and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			progressPending = false;
        } else {
			progressPending = true;
		}
    }

    /**
     * Clearing progressPending also cancels any spinner request that has not been shown yet.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The adapter is created once and repointed to each new playlist after that, so the
     * RecyclerView keeps a single adapter.
     */
    private void setupRecyclerAdapter() {
		if (recyclerView != null) {
			PlaylistAdapter adapter = null;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio279786));
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row index saved by savePlaylistState is restored from the activity's private
            // preferences, with 0 when none is stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // Restore the saved scroll position of the list
            if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingStart && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// A pending start plays track 0 only if the service is stopped, or paused on
				// another playlist; a paused service on this playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
				}
				pendingStart = false;
			}
		}
	}

	/**
	 * Writes the first fully visible row, the player state and the current track to the activity's
	 * private preferences. commit writes synchronously before the method returns.
	 */
	private void savePlaylistState() {
        int firstVisibleItem = -1;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a scroll, and is stored as 0.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
        }

		if (layoutManager != null) {
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					// Save playback status here
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    // Whether the app may modify system settings
    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so the check succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only an explicit PHONE_TYPE_NONE reports
        // no telephony.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True whenever the service holds a playlist matching the local one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    private boolean isCachedFilePresent(String uri) {
        // False without a bound cache service or a uri; otherwise it checks whether the service's
        // file path for that uri exists on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no
     * title, the uri is used instead. A shareable link is appended after a space, and the result
     * is wrapped in the listening_to string; a null item wraps "".
     */
    private String buildNowPlayingText(AudioItem item) {
	    String nowPlayingText = "";
        String title = null;
        String album = null;
        String artist = null;
        String year = null;
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.isShareableLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Asks the manager to read the saved playlist file no older than maxAge.
     * PlaylistManagerReceiver handles the LOADED reply and falls back to expandPlaylist on
     * NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent managerIntent = new Intent("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.action.LOAD", null, this, Audio279786_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", "Audio279786_playlist.json");
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    // Shows an alert dialog for checking "write system settings" permission
    private void showWriteSettingsDialog(int settingFileType, int trackIndex) {
        // The request is parked before the dialog so onActivityResult can resume it.
        pendingType = settingFileType;
        pendingIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens this app's page in the system write-settings screen for request
                        // 50; Cancel or a dismissal drops the parked request.
                        Intent directIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        directIntent.setData(Uri.parse("package:com.mivorio.dev614192.app765048"));
                        startActivityForResult(directIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

	// Receives the results of SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev614192.app765048.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

    // Handles the broadcasts of Audio279786_PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's playlist, reapply the saved modes and hand
         * the playlist to the service. LOADED also saves it and refreshes the playback display,
         * and EXPANDED hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one. A service with no playlist also counts as in sync.
                boolean syncPlaylists = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio279786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved preference modes override whatever modes the loaded file carried.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is written back through the manager.
                    savePlaylistToFile();

					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
            } else if ("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded from the file, so build it from the resource arrays
                expandPlaylist();
            } else if ("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylists = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio279786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even if the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI.
                String statusString = intent.getStringExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist first, so the comparison at 1919 is against the
        // new list. A service playlist that does not match is left alone and nothing is pushed.
        // With no service playlist, the new one is pushed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebug();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's selected index is kept if it still points at the service's
                    // current item. Otherwise the current item is searched in the new list by
                    // item, then by uri, and it stays -1 when it cannot be found.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentAudioItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences, a separate store from the
     * private one that holds the list position, with OFF as the default. valueOf throws if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        // Fallback order: the local playlist's mode, then the service's mode, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode  = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode  = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Applies the mode to the local and service playlists, updates the icon, persists the mode and
     * optionally shows a toast. Turning shuffle off changes only the mode field and does not
     * restore the earlier order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                // The service list is shuffled as well only when there is no local playlist or
                // hasSameOrder reports a different order from the local one.
                if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || (!servicePlaylist.hasSameOrder(playlist)))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is persisted so getShuffleMode, which reads preferences first, reports
                // it everywhere.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, the local playlist, the icon and the preferences, in that
     * order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK uses its own icon; OFF and ALL_TRACKS share the plain repeat icon and
                // differ only in tint.
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
    }

	/**
	 * The sound is handed to SetRingtoneService only when external storage is mounted, the item
	 * exists and is not a live stream, and a ringtone is not requested on a device without
	 * telephony. Each failure shows a toast naming the sound type.
	 */
	private void setAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        String typeName = getSoundTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
			String typeName = getSoundTypeName(type);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

    // Sets the track as a sound once the storage permission is granted, asking for it if needed
    private void setSoundWithPermission(int type, int trackIndex) {
        // The request is parked first because the permission callbacks read pendingIndex back.
        pendingType = type;
        pendingIndex = trackIndex;
        // The sound type (1 to 3) doubles as the permission request code, so
        // onRequestPermissionsResult can map the result back to the right RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, it is shown first, and the permission is
            // requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio279786.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted, types 1, 2 and 3 map to the ringtone,
            // notification and alarm types, and the parked request is cleared.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission; a grant sets the parked track as that sound
     * type, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, including ones passed to the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The playlist travels to the manager through a static setter rather than the intent, so it
     * must be set before the SAVE intent is started.
     */
    private void savePlaylistToFile() {
        Intent managerIntent = new Intent("com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.action.SAVE", null, this, Audio279786_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME", "Audio279786_playlist.json");
        Audio279786_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Reconciles the download cache records with the playlist and the player in the background. It
     * reports whether any record changed so the list can be redrawn once on the main thread.
     */
    final class CacheStatusTask extends AsyncTask {

		Audio279786 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

			boolean needUpdate = false;

			// Nothing is checked without both a playlist and a bound cache service; the result is
			// then false.
			if (activity.playlist != null && activity.cacheService != null) {
				// If caching is unavailable, every record marked downloaded is reset, as is any
				// record whose file is missing from disk.
				boolean isStreamCapable = NetworkPrefs.isCacheAvailable();
                boolean isConnected = NetworkPrefs.isQueuedDownloadAllowed();
				if (activity.audioService != null) {
					boolean isRunningCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item so no row is treated as current.
					AudioItem currentItem = isRunningCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!isStreamCapable || !activity.isCachedFilePresent(uri)) {
										activity.cacheService.setDownloaded(uri, false);
										needUpdate = true;
									}
								}

								CacheItem.Status itemStatus = cacheItem.status;
								// Queued items start downloading only when queued downloads are
								// allowed. Rows still marked PLAYING or STREAMING that are not the
								// service's current track are reset to STOPPED.
								if (isConnected && itemStatus == CacheItem.Status.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.stream.isLive()) {
										activity.cacheService.download(playlistItem.uri, false, false);
									}
								} else if (itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING) {
									if (!isRunningCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										needUpdate = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and unchanged when stopped.
							if (isRunningCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										needUpdate = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										needUpdate = true;
									}
								} else if (activity.audioService.isPaused()){
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a service connection, only the downloaded flags are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!isStreamCapable || !activity.isCachedFilePresent(uri)) {
										activity.cacheService.setDownloaded(uri, false);
										needUpdate = true;
									}
								}
							}
						}
					}
				}
			}

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            // A cancelled task redraws nothing, even if some records changed before the cancel.
            if (!isCancelled() && needUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
            }
        }

		@Override
		protected final void onCancelled() {
		}
    }

    /**
     * Clears the lookup state and then does all UI work in a posted runnable, so loader callbacks
     * can call it from other threads.
     */
    void showTrackInfo(AudioItem item, FileInfo fileInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        final AudioItem fItem = item;
        final FileInfo fFileInfo = fileInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    String lineSep = System.getProperty("line.separator");
                    // Empty info shows only the item title. Real info adds the stream title after
                    // a blank line, plus stream status lines for online or offline state,
                    // listeners, peak, maximum and bitrate.
                    if (fFileInfo == null || fFileInfo == FileInfo.empty()) {
                        trackInfoTitle = fItem.title;
                        trackInfoShoutcast = shoutcast;
                    } else {
                        if (fFileInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = fItem.title + lineSep + lineSep + fFileInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = fItem.title;
                        }
                        shoutcast = fFileInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcast += lineSep + getString(R.string.metadata_current_listeners, fFileInfo.currentListeners, fFileInfo.uniqueListeners);
                        shoutcast += lineSep + getString(R.string.metadata_peak_listeners, fFileInfo.peakListeners);
                        shoutcast += lineSep + getString(R.string.metadata_max_listeners, fFileInfo.maxListeners);
                        shoutcast += lineSep + getString(R.string.metadata_bitrate, fFileInfo.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }

                    // Artist, album and year are always blanked, and the description comes from
                    // the playlist item, so the dialog shows only title, stream status and
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which fills the views through
                    // refreshTrackInfoViews now that showingTrackInfo is true.
                    showDialog(2);

                    isDifferentFromLastBad(fItem.uri);
                }
            });
        }
    }

    /**
     * @return true if the candidate is not null and differs from lastBadHtml
     */
    private boolean isDifferentFromLastBad(String htmlCandidate) {
        return (htmlCandidate != null && !htmlCandidate.equals(lastBadHtml));
    }

	/**
	 * Empty or null messages are ignored.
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
     * A value of -1 means there is no swatch color, so the toolbar theme's primary text color is
     * used. The inactive color defaults to the active one and is replaced by the theme's secondary
     * text color when a toolbar theme exists.
     */
    private void applyThemeColors(int toolbarBodyColor) {
        // Example: a swatch body color of 0xFF202020 becomes the active color directly, while -1
        // takes the toolbar theme's primary text color. If no toolbar theme exists, the active
        // color stays unchanged.
        if (toolbarBodyColor == -1) {
            int themeRes = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            activeColor = toolbarBodyColor;
        }
        // The inactive color starts as a copy of the active one and is replaced by the theme's
        // secondary text color when a toolbar theme exists.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when a mode is on.
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE changes only the tint and keeps whatever drawable the button already
                // shows.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


}
