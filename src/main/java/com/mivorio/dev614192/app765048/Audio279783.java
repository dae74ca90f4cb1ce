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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons and as the track click and context menu
 * listener that refreshAdapter passes to PlaylistAdapter, so row taps end in onTrackClick and row
 * menu requests in onCreateTrackContextMenu.
 */
public class Audio279783 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialog calls. showDialog(ID_DIALOG_GETTING_TRACK_INFO) shows a progress
     * dialog whose onPrepareDialog starts the lookup, and the result is then shown under
     * ID_DIALOG_TRACK_INFO, whose onPrepareDialog fills the views.
     */
    static final int ID_DIALOG_TRACK_INFO = 2;
    static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by playerConnection when the service connects, and set back to null only in
     * onDestroy; every playback command checks it for null because binding completes
     * asynchronously.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection, while serviceBinding turns true as soon as
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind in flight is neither doubled nor leaked.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, whichever of onServiceConnected or refreshAdapter first finds both a playlist and
     * a service plays track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean startPending;
    /**
     * Icon tints for active and inactive modes; applyThemeColors overwrites both from the theme in
     * onCreate and again whenever the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private String statusText;
    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat toggles replace the
     * message instead of queueing several toasts.
     */
    private Toast toast = null;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only carries a reference holder, serviceReference. The cast to
            // AudioService relies on this connection being used only for AudioService binds, as in
            // onStart and playTrackAt.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBarState();

            // If playback was left paused, the elapsed time label starts blinking at once instead
            // of waiting for the next STATE_CHANGED broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists. A non-empty service playlist that matches this one
            // replaces the local object, so the adapter, the service and this activity then share
            // one instance with the service's current index and state. An empty or missing service
            // playlist is replaced by the local one. A non-empty service playlist that does not
            // match is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The startIndex and auto-play values are reset here as they are in
                        // playTrackAt and in the pause, stop and clear-resume menu actions.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A start requested before the service was bound runs here, after the playlist
                // hand-over above, and is then cleared so that refreshAdapter does not repeat it.
                if (startPending)
                {
                    playTrackAt(0);
                    startPending = false;
                }
            }

            // The mode icons are redrawn now that getShuffleMode and getRepeatMode could fall back
            // to the service. They read preferences first and use the service only when
            // getSharedPreferences returns null.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service instance. On connect the cache is switched to this screen's own
     * data file name. The download, delete and cache status paths read audioCacheService, and
     * while it is null they either fall back to service intents or do nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCache("Audio279783_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops cacheSyncTask, so no task tied to the lost
            // instance stays referenced.
            cacheSyncTask = null;
        }
    };
    /**
     * Each tick flips blinkOn and shows or hides the elapsed time label to match, so while paused
     * the label alternates between visible and invisible. The Stopped, Preparing and Playing
     * broadcasts stop the timer and force the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so runnables posted to it from lookup callbacks run on the main thread, where
     * dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * cacheStatusTask is cancelled and cleared in onStop; cacheSyncTask is cleared when the cache
     * service disconnects.
     */
    private CacheStatusTask cacheSyncTask;
    private CacheStatusTask cacheStatusTask;
    /**
     * -1 means the name resource has not been looked up yet. onCreate fills it with
     * AppStrings.getAppNameResId, and the share fallbacks pass it to AppStrings.getAppName.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Holds the display rotation read in onCreate, or -1 if no default display was available.
     */
    private int displayRotation = -1;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Drives the seek bar once a second while playing. Each run copies the service position to the
     * bar and the label, then re-posts itself on the seek bar only if the service is still
     * playing, so the loop ends by itself on pause or stop and is restarted from
     * updateSeekBarState. A position of -1 means none is known, and the label then shows 0:00.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Feature switches for the track menu entries and the toolbar share action. The first four are
     * checked both when the context menu is built and again when an entry is chosen; shareAction
     * decides in onCreateOptionsMenu whether the share item is kept.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareAction = true;
    /**
     * Records that showRefreshSpinner ran before the refresh menu item existed.
     * onCreateOptionsMenu replays the spinner, and the flag survives recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * True when the track arrays need expansion by the playlist manager. In that case onStop saves
     * the playlist file and onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set when the activity retains its non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The permission request and track index that are waiting for a permission outcome; -1 in
     * either means nothing is pending. They carry the action across the rationale dialog, the
     * write-settings screen and onRequestPermissionsResult, and the final outcome of each path
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Holds the URI of the last stream whose status page (7.html) was bad. It is saved and restored
     * across recreation under "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * The running lookup started in onPrepareDialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by onMetadataLoaded.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * True while the track info dialog is open. It is saved across recreation together with its
     * scroll offset, and cleared by the dialog's OK button or by cancelling the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track whose information is being fetched; non-null means a lookup is outstanding. It is
     * saved as a Parcelable so that a recreated activity knows a lookup was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Vertical scroll offset of the track info text. onSaveInstanceState captures it from the open
     * dialog, refreshTrackInfoViews reapplies it, and it is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. applyTrackMetadata fills them and each is saved
     * separately across recreation; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The toolbar refresh item, or null when the menu has not been created or refresh is not
     * offered. showRefreshSpinner and hideRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException; the callers here pass only
     * those three.
     */
    private String getRingtoneTypeName(int ringType)
    {
        String ringTypeName;
        switch (ringType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringType);
        }
        return ringTypeName;
    }

    /**
     * On API 23 and above, WRITE_SETTINGS must be granted by the user and is checked with
     * Settings.System.canWrite. On older releases it is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound: it makes sure WRITE_EXTERNAL_STORAGE is held, then calls
     * setRingtoneFromItem for the type that requestCode stands for. The request code and item are
     * stored first because the system's answer arrives later in onRequestPermissionsResult, which
     * only receives the request code. When the permission is already held the work runs at once
     * and the pending pair is cleared.
     */
    private void requestStoragePermissionFor(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final String requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, requestedPermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has denied the permission before, a confirm dialog explains the need
            // first. Only its OK button goes on to the system request, using the stored
            // pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestedPermission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel, and any other button, gives up the pending action.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio279783.this,
                                                new String[]{requestedPermission}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation is needed, so the system permission dialog is shown directly; its
                // answer comes back in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{requestedPermission},
                        requestCode);
            }
        }
        else
        {
            // The permission is already held, so the request code picks the sound type. For
            // example, code 2 with item 5 sets the notification sound from track 5. Unknown codes
            // do nothing but still clear the pending pair.
            switch (requestCode)
            {
                case SET_RINGTONE_REQUEST:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when writing system settings is not yet allowed. After the user confirms, it
     * opens the system screen that grants this app the write-settings right and waits for
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues with the storage check.
     * Cancelling or declining drops the pending action.
     */
    private void requestSettingsPermissionFor(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this application's own package so that
                                // the settings screen opens on its entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev614192.app765048"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Distinct from the sound request codes 1 to 3, so onActivityResult can tell the settings
     * round trip apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Handles only the return from the write-settings screen. Every other request code passes
     * straight through to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                // The result code is not consulted; the right is checked again directly. Only a
                // granted right continues to the storage step, with the stored request code and
                // item.
                if (canWriteSettings())
                {
                    // Both pending values must be set. A missing one means the chain was already
                    // reset, so nothing is done.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    {
                        requestStoragePermissionFor(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        // Every result, whether handled here or not, is passed on to the superclass afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes the storage permission request started in requestStoragePermissionFor. Only one
     * permission is ever requested, so only grantResults[0] is read, and an empty array counts as
     * a denial. Unknown codes go to the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case SET_NOTIFICATION_SOUND_REQUEST:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case SET_ALARM_SOUND_REQUEST:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * trackIndex is carried in the context menu item id. Shared storage must be
     * mounted. Live streams are refused, and setting a ringtone also depends on the device check
     * below. The actual work is done by SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        // A storage state other than mounted ends here with a toast that names the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // trackIndex comes from a menu item id. An index the playlist rejects leaves
                // audioItem null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.stream.isLive())
                    {
                        Toast.makeText(Audio279783.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Refused only when hasTelephony() is false, meaning a telephony
                        // manager exists and reports PHONE_TYPE_NONE. Notification and alarm
                        // sounds are allowed either way.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio279783.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Hands the work to SetRingtoneService with the item, the playlist's
                            // folder and the sound type. Its RINGTONE_SET or ERROR broadcast
                            // reaches SetRingtoneReceiver, which is registered in onStart.
                            Intent intent =
                                    new Intent(Audio279783.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio279783.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio279783.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio279783.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used both as Android permission request codes and as pendingRequestCode values; each one
     * maps to a single RingtoneManager type.
     */
    private final static int SET_RINGTONE_REQUEST = 1;
    private final static int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private final static int SET_ALARM_SOUND_REQUEST = 3;
    /**
     * Dispatches a chosen track menu entry. The group id names the action and the item id carries
     * the track index, as onCreateTrackContextMenu builds them. An item id of -1 and unknown
     * groups go to the superclass. Every known group returns true, even when its action was
     * skipped for a missing playlist, item or service.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int menuId = item.getItemId();
        if (menuId != -1)
        {
            switch (item.getGroupId())
            {
                case MENU_SET_RINGTONE:
                    if (ringtoneMenu)
                    {
                        // The settings right comes first and storage second. If the right is
                        // already held the storage step runs now; otherwise the settings round
                        // trip runs first and onActivityResult chains into the storage step. For
                        // example, choosing the ringtone on track 4 without the right calls
                        // requestSettingsPermissionFor(1, 4), then on return
                        // requestStoragePermissionFor(1, 4), then setRingtoneFromItem(4,
                        // TYPE_RINGTONE).
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(SET_RINGTONE_REQUEST, menuId);
                        }
                        else
                        {
                            requestSettingsPermissionFor(SET_RINGTONE_REQUEST, menuId);
                        }
                    }
                    break;

                case MENU_SET_NOTIFICATION_SOUND:
                    if (notificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(SET_NOTIFICATION_SOUND_REQUEST, menuId);
                        }
                        else
                        {
                            requestSettingsPermissionFor(SET_NOTIFICATION_SOUND_REQUEST, menuId);
                        }
                    }
                    break;

                case MENU_SET_ALARM_SOUND:
                    if (alarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(SET_ALARM_SOUND_REQUEST, menuId);
                        }
                        else
                        {
                            requestSettingsPermissionFor(SET_ALARM_SOUND_REQUEST, menuId);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareMenu)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null)
                            {
                                // The share text is the listening-to sentence for this track, and
                                // the app name sentence is used when that comes back empty.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this,
                                            appNameResId));
                                }
                                // A plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(Audio279783.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio279783.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GET_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            if (!audioItem.stream.isLive())
                            {
                                // Only records the item and opens the progress dialog. The lookup
                                // itself starts in onPrepareDialog, which picks a stream, asset or
                                // URI loader for the item.
                                gettingTrackItem = audioItem;
                                showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                            }
                            else
                            {
                                gettingTrackItem = audioItem;
                                showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            // Only items that allow download and are not live streams are cached.
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent starts AudioCacheService with the source URI and AUTOPLAY set
                            // to true.
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent =
                                            new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive())
                            {
                                if (audioCacheService != null)
                                {
                                    // Same as download-and-play, except that the last download
                                    // argument is false and the intent fallback sends AUTOPLAY
                                    // false.
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent =
                                            new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev614192.app765048.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without one, nothing is sent.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and resume both restart through playTrackAt with the menu's track index.
                case MENU_PLAY:
                {
                    playTrackAt(menuId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case MENU_RESUME:
                {
                    playTrackAt(menuId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case MENU_PAUSE:
                    // Pause and stop act only when this playlist is the one the service holds and
                    // the chosen row is its current track. The command reaches the service as a
                    // start intent carrying its pause or stop action.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case MENU_CLEAR_RESUME:
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistChanged = false;
                        // For the service's current track, the player seeks to 0 and the cached
                        // progress is reset. For any other track only the cached progress is
                        // reset, which requires the cache service. In both cases the rows are then
                        // redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))
                        {
                            // current track, set audioService positions to start from beginning
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(menuId), 0);
                            }
                            playlistChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(menuId), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_DELETE:
                    if (playlist != null)
                    {
                        // Deletion goes to the bound cache service, or as a DELETE intent with the
                        // source URI when the service is not bound.
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent =
                                        new Intent("com.mivorio.dev614192.app765048.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614192.app765048.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // An item id of -1 means the entry carries no track, so the superclass handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * Group ids that onContextItemSelected switches on. Entries are added with the action as the
     * group and the track index as the item id.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_CLEAR_RESUME = 18;
    private static final int MENU_DELETE = 19;
    /**
     * Builds the context menu for row idx and is called through
     * PlaylistAdapter.ContextMenuListener. Every entry uses its action as the group and idx as the
     * item id, which is how onContextItemSelected later recovers both. A missing playlist, or an
     * index the playlist rejects, leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int idx)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(idx))
        {
            return;
        }

        final AudioItem audioItem = playlist.getItem(idx);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row's item exists; otherwise the header falls
            // back to a generic title.
            menu.add(MENU_GET_TRACK_INFO, idx, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs hasTelephony(), the same test setRingtoneFromItem
        // applies.
        if (ringtoneMenu && hasTelephony())
        {
            menu.add(MENU_SET_RINGTONE, idx, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        // The notification, alarm and share entries depend only on their feature switches.
        if (notificationMenu)
        {
            menu.add(MENU_SET_NOTIFICATION_SOUND, idx, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenu)
        {
            menu.add(MENU_SET_ALARM_SOUND, idx, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenu)
        {
            menu.add(MENU_SHARE, idx, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Plays row idx. The local current index moves first, even without a service. Then, only when
     * the adapter has an item at idx and the service is known, the playlist is handed to the
     * service and a play intent carrying TRACK_INDEX is sent. titleView is cleared so the next
     * updateSeekBarState, run here or after the bind completes, reloads the now-playing title.
     */
    private void playTrackAt(int idx)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(idx);
        }
        // The item is looked up through the adapter rather than the playlist, so a row the adapter
        // cannot return is not played.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
        {
            audioItem = playlistAdapter.getItem(idx);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev614192.app765048.extra.TRACK_INDEX", idx);
            startService(serviceIntent);
            // When the service is not bound, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                titleView = null;
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                titleView = null;
                updateSeekBarState();
            }
        }
    }

    /**
     * True only when the service is known and holds a playlist that matches this screen's
     * playlist. It gates seeking, previous, next and every AudioServiceReceiver update.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the player is playing and the
     * service's playlist matches this one; play appears in every other case. Each button is looked
     * up on first use and then kept.
     */
    private void updatePlayPauseVisibility(boolean playerPlaying)
    {
        boolean activeNow = playerPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (activeNow)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (activeNow)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time and title setters find their view on first use and keep it; a missing view is
     * skipped without error.
     */
    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTrackTitleText(String titleText)
    {
        // The text is kept in statusText even when no view exists, because it is saved across
        // recreation and AudioServiceReceiver compares against it.
        statusText = titleText;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * bar is looked up again on each call because onStop clears it. It is enabled only while the
     * service plays this playlist, and once the player is prepared its maximum becomes the track
     * duration. The title is reloaded only when titleView is null, which playTrackAt and onStop
     * arrange, and seekUpdater is started while playing.
     */
    private void updateSeekBarState()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The same variable is reused for the duration; -1 again shows 0:00.
                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Re-attached on every call, replacing the earlier listener. Only user drags cause
                // a seek, and the service receives it only if it still plays this playlist at that
                // moment. The elapsed label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Reached only in the enabled branch, so play/pause visibility is updated here
                // only when the service plays this list; otherwise the bar is just disabled.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows a short toast, reusing one Toast so that a fast series of mode toggles replaces the
     * message. Null or empty text shows nothing.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the icon, and
     * the preference file that getRepeatMode reads under REPEAT_MODE. commit writes synchronously,
     * so a following getRepeatMode sees the new value. A toast follows only for non-empty text;
     * the options menu passes null and the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Reads the preference first, with OFF as the default for a missing key; valueOf throws
     * IllegalArgumentException if a stored name matches no constant. The playlist, then the
     * service, then OFF are consulted only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Draws the repeat indicator. OFF uses the plain icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the active tint. Any
     * other value falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * PLAYLIST_MODE preference. Choosing SHUFFLE reorders the local playlist at once. The
     * service's playlist is shuffled as well only when hasSameOrder reports an order different
     * from the local one, or when there is no local playlist, so an instance already reordered
     * above is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    if (playlist != null && !servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                    else if (playlist == null)
                    {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Mirrors getRepeatMode: it reads the PLAYLIST_MODE preference with SEQUENTIAL as the default,
     * and falls back to the playlist, the service and SEQUENTIAL only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL and unknown values set the shuffle icon in the inactive tint. SHUFFLE only
     * changes the tint to active and keeps whatever drawable is already on the button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes; called after the service connects and after a
     * playlist arrives.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service gives for that URI.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Keeps the service's current track when its playlist is replaced by the given one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new playlist to the playlist field first, so the contentEquals test
        // below compares the service's playlist with the new one. If the contents are equal, only
        // the player state is copied. If they differ and do not even match, the service keeps its
        // playlist and the method returns. Otherwise the current index is carried over before the
        // hand-over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebug();
                if (!servicePlaylist.contentEquals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's current index is kept if it points at the service's
                    // current item. If it is -1 or points elsewhere, the new playlist is searched
                    // for the current item, first as an item and then by URI. For example, if the
                    // service plays the item at URI u and the new list holds u at index 7, index 7
                    // becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index the new playlist rejects, including -1 from a failed search, leaves
                    // its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state, which
                // savePlaybackPrefs later stores under playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service held no playlist; in that case the new list is handed
            // over without any index or state sync.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Swaps the refresh item's icon for a spinner layout. Before the options menu exists, the
     * request is only remembered in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Restores the refresh icon if the item exists, and drops any deferred spinner request.
     */
    void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshPending = false;
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles toolbar actions. handled starts false and only some branches set it. The shuffle
     * items, and the repeat items when there is no playlist, leave it false, so those clicks also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Saves the list position and playback state, then asks the playlist manager to
            // rebuild the playlist.
            case R.id.refresh:
                if (!handled)
                {
                    savePlaybackPrefs();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

            // The go-to-current-track action only reports that there is no current track.
            case R.id.goto_current_track:
                if (!handled)
                {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                if (!handled)
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            case R.id.shuffle_mode_on:
                if (!handled)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (!handled)
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_single:
                if (!handled)
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_off:
                if (!handled)
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                }
                break;

            // Builds the shared sentence. It uses the service's now-playing text when the player
            // is prepared and the text is neither empty nor the no-track placeholder, followed by
            // the stream URI when the current item is a shareable link. Otherwise it uses the
            // listening-to text of the playlist's current item, and failing that, the app name
            // sentence.
            case R.id.share:
                if (!handled)
                {
                    String shareText = "";
                    if (audioService != null && audioService.isPrepared())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }

                        // If this is a stream, append the URI
                        AudioItem audioItem = audioService.getCurrentItem();
                        // The URI is preceded by a separating space only when some text already
                        // comes before it.
                        if (audioItem != null && audioItem.isShareableLink())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (shareText.length() == 0)
                    {
                        shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                    }
                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (!handled)
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    handled = true;
                }
                break;

            default:
                break;
        }

        // The superclass sees only the items this method left unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True for a non-null URI that differs from lastBad7Html; a null URI counts as not new.
     * onPrepareDialog uses it to decide whether a live stream is queried for its status.
     */
    private boolean isNewLastBad7Html(String html)
    {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Fills the track info fields from a lookup result. The result is compared by reference with
     * FileInfo.empty(); anything else is treated as real data. With a stream title, the title
     * reads item title, two line separators, then stream title, so Song and Live Now give Song, a
     * blank line, Live Now. The status section lists online or offline, then the listener counts
     * and bitrate. Artist, album and year are always emptied, so those sections stay hidden.
     */
    private void applyTrackMetadata(AudioItem item, FileInfo fileInfo)
    {
        if (fileInfo != null && fileInfo != FileInfo.empty())
        {
            String nl = System.getProperty("line.separator");
            if (fileInfo.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + nl + nl + fileInfo.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A non-zero status counts as online. Each statistic after it goes on its own
            // line.
            trackInfoShoutcast = fileInfo.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += nl
                    + getString(R.string.metadata_current_listeners,
                    fileInfo.currentListeners,
                    fileInfo.uniqueListeners);
            trackInfoShoutcast += nl
                    + getString(R.string.metadata_peak_listeners,
                    fileInfo.peakListeners);
            trackInfoShoutcast += nl
                    + getString(R.string.metadata_max_listeners,
                    fileInfo.maxListeners);
            trackInfoShoutcast += nl
                    + getString(R.string.metadata_bitrate,
                    fileInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the lookup, so it is shown even
        // when the lookup failed.
        trackInfoDescription = item.description;
    }

    /**
     * Shows the result dialog on the main thread through handler, so lookup callbacks on any
     * thread may call it. It removes the progress dialog, fills the fields, resets the scroll
     * offset and opens the track info dialog.
     */
    private void showMetadata(final AudioItem item, final FileInfo fileInfo)
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    applyTrackMetadata(item, fileInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isNewLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Entry point for the lookup callbacks. Clearing trackInfoTask and gettingTrackItem first
     * means that a recreation after this point no longer saves an outstanding lookup.
     */
    void onMetadataLoaded(final AudioItem item, final FileInfo fileInfo)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        showMetadata(item, fileInfo);
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SHUFFLE, and any other mode that is not SEQUENTIAL, checks the shuffle-on entry.
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int subMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(subMenuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts a background rebuild of the playlist by the playlist manager. A playlist shell built
     * from the cache key and the stored modes is published, and the intent carries the array
     * resource ids and the JSON file name. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio279783_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key is used for the direct build in onCreate, so both paths use one cache key.
        String tag = "Audio279783/playlist_765048_614192_279783";
        expander.cacheKey = tag;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // setCurrentPlaylist must run before startService, so the manager finds the shell when it
        // handles EXPAND.
        Audio279783_PlaylistManager.setCurrentPlaylist(expander.build());
        // The extras carry the resource ids of the file, title, description and type arrays rather
        // than their contents.
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILES_RES_ID", R.array
                .Audio279783_track_files);
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio279783_track_titles);
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio279783_track_descriptions);
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio279783_track_types);
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME",
                "Audio279783_playlist.json");
        // Asks the manager to save the expanded result to the same JSON file that
        // loadPlaylistFromFile and savePlaylistFile name.
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMilliseconds as the maximum
     * age. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.action.LOAD", null,
                this, Audio279783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME",
                "Audio279783_playlist.json");
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds the listening-to sentence for one track. With a title, whichever of artist, album and
     * year are present are appended in parentheses, comma separated: Song with artist Ann and
     * album Live gives Song (Ann, Live), and Song with only album Live gives Song (Live). A
     * shareable link then adds its URI after a space. Without a title the URI stands in, or an
     * empty string if there is none, and the result always passes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Include stream URI
                if (audioItem.isShareableLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = audioItem.uri;
                }
                else
                {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * player state and current index. These go into this activity's own preferences, not the mode
     * preference file. Nothing is saved while the layout manager is missing. refreshAdapter reads
     * listIndex back to restore the scroll position.
     */
    private void savePlaybackPrefs()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences preferences =
                    getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the static setCurrentPlaylist and asks the manager to
     * write it to the JSON file. As in expandPlaylist, the publish comes before startService.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.action.SAVE", null,
                                                   this,
                                                   Audio279783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.FILENAME",
                                               "Audio279783_playlist.json");
        Audio279783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that reconciles cache entries with the playlist rows. owner must be set
     * before execute, because doInBackground reads its playlist and services directly. The pass
     * returns whether any entry changed, and onPostExecute redraws the rows only for a true result
     * from a task that was not cancelled.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio279783 owner;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean playlistChanged = false;
            if (owner.playlist == null || owner.audioCacheService == null)
            {
                if (owner.playlist != null)
                {
                    AudioCacheService acs = owner.audioCacheService;
                }
            }
            else
            {
                // Read once per pass: whether cached files are usable at all, and whether queued
                // downloads may start now.
                boolean cacheUsable = NetworkPrefs.isCacheAvailable();
                boolean canDownload = NetworkPrefs.isQueuedDownloadAllowed();
                if (owner.audioService != null)
                {
                    // With the service present, isCurrent tells whether this list is the one being
                    // played. When it is not, every row is compared against AudioItem.empty()
                    // instead of the playing item.
                    boolean isCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation, as done in onStop, is checked before each row so that a
                        // long list stops early.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(trackUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);
                                // A row marked as downloaded is unmarked when the cache is
                                // unusable or its file no longer exists.
                                if (cacheItem.downloaded)
                                {
                                    // Drop entries whose cached file is no longer available
                                    if (!cacheUsable || !owner.cachedFileExists(trackUri))
                                    {
                                        owner.audioCacheService.setDownloaded(trackUri, false);
                                        playlistChanged = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued rows start downloading when queued downloads are allowed,
                                // provided the item may be downloaded and is not live. A row still
                                // marked playing or streaming that is not the service's current
                                // item is set back to STOPPED.
                                if (canDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.stream.isLive())
                                    {
                                        owner.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                {
                                    if (!isCurrent || !sameItem)
                                    {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING or PLAYING depending on the service,
                            // or PAUSED; any other service state leaves its status as it is.
                            if (isCurrent)
                            {
                                if (sameItem)
                                {
                                    if (owner.audioService.isPlaying())
                                    {
                                        if (owner.audioService.isStreaming())
                                        {
                                            owner.audioCacheService.setStatus(trackUri,
                                                    CacheItem.Status.STREAMING);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setStatus(trackUri,
                                                    CacheItem.Status.PLAYING);
                                        }
                                        playlistChanged = true;
                                    }
                                    else if (owner.audioService.isPaused())
                                    {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the downloaded-file check runs, since no row can be
                    // the playing one.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(trackUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded)
                                {
                                    // Drop entries whose cached file is no longer available
                                    if (!cacheUsable || !owner.cachedFileExists(trackUri))
                                    {
                                        owner.audioCacheService.setDownloaded(trackUri, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean playlistChanged = (Boolean) result;
            // onPostExecute runs on the main thread, where the adapter may be notified; a
            // cancelled task changes nothing.
            if (!isCancelled() && playlistChanged)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Attaches the playlist to the list. The first call creates the PlaylistAdapter with this
     * activity as context, click listener and context menu listener; later calls swap the playlist
     * into the existing adapter. The saved list position is then restored, and a pending start
     * runs when the service is stopped or paused on a different playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                                                                this, playlist,
                                                                                R.layout.audio_list_row_audio279783));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (startPending && playlist != null && audioService != null)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // A service paused on this same list is left alone, so returning to the screen
                // does not restart a paused track; in either case the pending start is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
                startPending = false;
            }
        }
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and starts the current
     * track, and pause and stop send the service's own actions. Previous and next command the
     * service when it plays this list; otherwise they only move the local current index and redraw
     * the rows. Play, pause and stop do nothing before the service is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as TRACK_INDEX, with 0 when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev614192.app765048.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                else
                {
                    return;
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    return;
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    return;
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    // When this list is not playing, only the local current index moves; the play
                    // button then sends that index as TRACK_INDEX.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows a message with OK and Cancel wired to the same click listener, which tells them apart
     * by the which argument. Dismissing the dialog without a button reaches only cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns the constant audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called with the toolbar colors. A window color other than -1 also paints the control bar,
     * and the text color goes to applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor)
    {
        if (windowColor != -1)
        {
            toolbarColor = windowColor;
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null)
            {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Sets activeColor from the given text color, or from the toolbar theme's primary text color
     * when -1 is passed, keeping the previous value if no toolbar theme is set. inactiveColor
     * comes from that theme's secondary text color, with activeColor as the fallback. The
     * transport buttons, title and time labels use the active color; the shuffle and repeat
     * indicators start in the inactive color until updateModeIcons recolors them.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarThemeResourceId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0)
            {
                activeColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
            }
        }
        else
        {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResourceId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0)
        {
            inactiveColor = ThemeUtils.getTextColorSecondary(
                    ThemeUtils.getThemedContext(this, toolbarThemeResourceId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the screen and starts getting a playlist. The controls are inflated from the stub and
     * wired to onClick, and the saved dialog and status state is restored. Then one of three
     * things happens: the playlist manager is asked to load the saved playlist, the playlist is
     * built synchronously from the resource arrays, or, while the manager is busy, only the
     * refresh state is set up and the result is left to the receivers registered in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio279783_activity_title);

        boolean restoringTrackInfo = false;

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root already has.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Improves performance if changes in content don't change the layout size
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppStrings.getAppNameResId(this);
        }

        // Restores the track info state, the status line and the refresh flags saved by
        // onSaveInstanceState. An outstanding lookup or an open info dialog sets
        // restoringTrackInfo.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startPending = false;

        // The manager is idle, so the track types and files decide whether the list needs
        // expansion.
        if (!Audio279783_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio279783_track_types,
                    R.array.Audio279783_track_files);

            // Expandable lists show the refresh item and load the saved file; the manager's answer
            // arrives through PlaylistManagerReceiver.
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // A saved playlist younger than a day is reused. 0 is
                // passed when a track-info dialog is being restored.
                long maxAgeMillisecs = !showingTrackInfo && !restoringTrackInfo
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFromFile(maxAgeMillisecs);
            }
            else
            {
                // Lists that are not expandable are built here from the four resource arrays with
                // the stored modes and attached to the adapter at once.
                String tag = "Audio279783/playlist_765048_614192_279783";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = tag;
                expander = expander.fromResources(this, R.array.Audio279783_track_files,
                        R.array.Audio279783_track_titles, R.array.Audio279783_track_descriptions,
                        R.array.Audio279783_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is busy. On a fresh start the refresh item is decided again, while a
            // recreation keeps the saved flags. An expansion in progress gets the spinner, which
            // is hidden when PLAYLIST_EXPANDED or an expansion error arrives.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array
                        .Audio279783_track_types, R.array.Audio279783_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio279783_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adView);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // With -1, the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu and either pins share as an always-shown icon or removes it. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio279783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels an outstanding lookup and drops the service reference; the binding was already
     * released in onStop, which runs before onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        // A pause leaves the blink timer running; it would go on holding this activity.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog cancels a running lookup and
     * forgets the item. The track info dialog keeps its inflated view in trackInfoView for
     * refreshTrackInfoViews and onSaveInstanceState, and both its OK button and cancelling it
     * clear showingTrackInfo so the dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case ID_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel listener acts only when a lookup task exists; without one, the dialog
                // simply closes.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;

            case ID_DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache status pass, and unbinds the player. It also unregisters the
     * three receivers, forgets the title and seek bar views, and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Audio279783_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A bind still on its way is undone too, so onStart binds afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and set to null so onStart registers a fresh one; the null
        // checks prevent a second onStop from unregistering twice.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references so we can detect when they need to be regenerated
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Refreshes the player type, binds the player service unless a bind is done or under way, and
     * registers the service, ringtone and playlist manager receivers when they are absent. It then
     * updates the seek bar. On a first start the service is still unknown, so the bar stays
     * disabled until onServiceConnected updates it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614192.app765048.audio.action.START", null, this,
                    AudioService.class);
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not already running.
            intent.putExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev614192.app765048.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev614192.app765048.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev614192.app765048.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev614192.app765048.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev614192.app765048.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter broadcastFilter =
                    new IntentFilter(
                            "com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter
                    .addAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter
                    .addAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter
                    .addAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter
                    .addAction("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Acts only for expandable lists. The manager's last status decides between expanding again
     * and reloading the saved file with DAY_IN_MILLIS as the maximum age; any other status leaves
     * the current playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio279783_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the dialog's scroll view only
     * while the dialog is shown, so a closed dialog saves no offset and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog refreshes its views. The progress
     * dialog starts the lookup that fits gettingTrackItem, and the task reports through the
     * callback object built here. With no item, the progress dialog is removed and a
     * could-not-get-info toast appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == ID_DIALOG_TRACK_INFO)
        {
            refreshTrackInfoViews();
        }
        else if (id == ID_DIALOG_GETTING_TRACK_INFO)
        {
            if (gettingTrackItem != null)
            {
                // Live stream: ask the stream server for its status
                if (gettingTrackItem.stream.isLive())
                {
                    // A URI equal to lastBad7Html is not queried again; it goes straight to an
                    // empty result.
                    if (isNewLastBad7Html(gettingTrackItem.uri))
                    {
                        final AudioItem item = gettingTrackItem;
                        MetadataTask streamTask = new MetadataTask(new Audio279783_StreamStatusCallback(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        onMetadataLoaded(gettingTrackItem, FileInfo.empty());
                    }
                }

                else
                {
                    final AudioItem item = gettingTrackItem;
                    TrackInfoLoader.TrackInfoCallback listener = new Audio279783_TagInfoCallback(this, item);

                    // Bundled asset
                    if (item.isAsset())
                    {
                        // Assets are opened as file descriptors from the app's assets. The
                        // playlist folder is prefixed when it is not empty, so folder audio and
                        // URI a.mp3 open audio/a.mp3.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still brings up the info dialog,
                            // filled from the item alone with an empty FileInfo.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                                        applyTrackMetadata(item, FileInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(ID_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }

                    // See if we are getting metadata from a URI
                    else
                    {
                        // Any other item is looked up from its URI.
                        UriInfoTask uriTask = new UriInfoTask(listener);
                        trackInfoTask = uriTask;
                        uriTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.could_not_get_track_info));
                        }
                    });
                }
            }
        }
    }

    /** Fills the track-info views from the trackInfo* fields; the views exist once the dialog was created. */
    void refreshTrackInfoViews()
    {
            // Each section, made of a heading, a line view and a text view, is shown only when its
            // field is non-empty and hidden otherwise. The title instead falls back to a no-title
            // text rather than hiding.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView =
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved offset is applied by posting to the scroll view, so it runs
                        // after layout. This happens only in the description branch, so without a
                        // description the offset is not reapplied.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /** A track-info dialog about to be shown for a new lookup starts scrolled to the top. */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Marks that the instance is being retained across a configuration change before deferring to
     * the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev614192.app765048.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded playlist replaces the local
     * one, takes the stored shuffle and repeat modes, is synced with the service, attached to the
     * adapter and shown with fresh icons. A failed load falls back to expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list. It is also true when the service has no playlist,
                // and false without a service; only when it is true is the new list handed over
                // again below.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio279783_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The modes come from preferences, not from the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is written back to the JSON file right away.
                    savePlaylistFile();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();

                    // If the service is paused on this list, the elapsed time label starts
                    // blinking for the newly attached playlist.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved file exists, so the list is rebuilt instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as for a loaded list, minus the file save, since expandPlaylist
                // already asked the manager to save after expanding. The spinner is hidden even
                // when no playlist came back.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio279783_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev614192.app765048.Audio279783.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status =
                        intent.getStringExtra("com.mivorio.dev614192.app765048.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant; only ERROR_EXPANDING has any effect.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service plays this screen's
     * playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev614192.app765048.extra.PLAYER_TYPE", 0);

                    // The state arrives by name and is parsed with valueOf, so the extra must hold
                    // the name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // Stopped resets the bar and label, shows play, stops blinking, and clears
                        // a real title while leaving the no-track placeholder in place.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitleText("");
                            }
                            break;

                        // Preparing shows the new title and the pause button at once and resets
                        // the time to 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing re-syncs the whole seek state, which also restarts seekUpdater.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so their status follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev614192.app765048.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates move the bar and label only when the bar view is known.
                    if (seekBar != null)
                    {
                        int seekPosition =
                                intent.getIntExtra("com.mivorio.dev614192.app765048.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev614192.app765048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev614192.app765048.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder. While the player is stopped,
                    // new text replaces the title only if the title is empty or the placeholder;
                    // otherwise the title is blanked. For example, with statusText Song A and the
                    // player stopped, text Song B gives an empty title, while with statusText null
                    // it shows Song B.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            boolean useStatusText = statusText == null ||
                                    statusText.equals(getString(R.string.no_track));
                            if (!useStatusText)
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                }
                else if (!"com.mivorio.dev614192.app765048.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev614192.app765048.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title line when one is supplied.
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Row taps with a negative index are ignored; any other index plays that row through
     * playTrackAt.
     */
    @Override
    public final void onTrackClick(int trackIdx)
    {
        if (trackIdx >= 0)
        {
            playTrackAt(trackIdx);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
}
