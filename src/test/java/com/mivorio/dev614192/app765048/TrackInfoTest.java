/*
 * Exercises the screens' long-press menu. It covers track info for a tagged asset, track info for
 * a live stream whose Shoutcast status page a local HttpServer serves, cancelling that lookup, and
 * setting a track as a sound through the write-settings and storage-permission steps. setUp binds
 * a real AudioService and makes AsyncTasks run inline. settle runs each started *_PlaylistManager,
 * keeps every other started service except AudioService in started, and idles loopers until
 * nothing is left to do. choose, confirm and shownTexts drive and read the dialogs, and find and
 * collect walk the view tree. server is a field so that tearDown can stop whichever server a test
 * started.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info, share and set-as-sound through the screens' context menu, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started services that settle neither runs nor drops, oldest first; the set-as-sound tests
     * take the SetRingtoneService intent from here.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Set only by tests that serve a status page, and null otherwise.
     */
    private HttpServer server;
    private AudioService audio;

    @Before
    public void setUp() {
        // The system's part: the bound audio service, and lookups run as soon as they start.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        // Running each task on the calling thread makes a lookup finish inside the call that
        // starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once and frees its port.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfATaggedAssetAndComesBackAfterRotation() throws Exception {
        // The decoder's part: the asset's tags, found by where the asset starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor chime = app.getAssets().openFd("Audio279783/chime_up.wav");
        String asset = "asset@" + chime.getStartOffset();
        // The descriptor was opened only to read its offset.
        chime.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rings");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ActivityController<Audio279783> screen = Robolectric.buildActivity(Audio279783.class).setup();
        settle();
        choose(screen.get(), 0, R.string.audio_context_menu_track_info);
        // Title, artist, album, year and description, in view order.
        String shown = "[Rising chime, Chime Band, Rings, 2024, Three notes going up]";
        assertEquals(shown, shownTexts(ShadowDialog.getLatestDialog()).toString());
        // recreate destroys and rebuilds the activity, and the info dialog must come back with the
        // same texts.
        screen.recreate();
        settle();
        assertEquals(shown, shownTexts(ShadowDialog.getLatestDialog()).toString());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception {
        // The assertions below read 12 and 9 as the current listeners, 40 as the peak, 100 as the
        // maximum, 128 as the bitrate, and the rest as the song, comma included.
        serve("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        Audio279776 screen = Robolectric.buildActivity(Audio279776.class).setup().get();
        settle();
        setLiveStream(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        choose(screen, 0, R.string.audio_context_menu_track_info);
        List<String> texts = shownTexts(ShadowDialog.getLatestDialog());
        // Line separators are normalised to \n, so the check does not depend on the platform.
        assertEquals("Radio\n\nBand - Song, live", texts.get(0).replace(System.getProperty("line.separator"), "\n"));
        String shoutcast = texts.get(1);
        // The first argument of assertTrue is the failure message, so a failure prints the whole
        // status text.
        assertTrue(shoutcast, shoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast, shoutcast.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(shoutcast, shoutcast.contains(screen.getString(R.string.metadata_peak_listeners, 40)));
        assertTrue(shoutcast, shoutcast.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(shoutcast, shoutcast.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        // The page handler blocks on this latch, which keeps the lookup open while the test
        // cancels the progress dialog.
        CountDownLatch answer = new CountDownLatch(1);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // A real single-thread executor replaces the inline one from setUp, so the lookup runs in
        // the background and can finish after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        // The server is built here instead of through serve, because this handler must wait on the
        // latch.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = "<html><body>1,1,1,1,1,64,Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Audio279776 screen = Robolectric.buildActivity(Audio279776.class).setup().get();
        settle();
        setLiveStream(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        // The answer is released only after the cancel, so the lookup finishes after its dialog is
        // gone.
        answer.countDown();
        worker.shutdown();
        // Waits for the background lookup to finish, with 10 seconds as the limit for a hang.
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        settle();
        // No new dialog may appear, because the result of a cancelled lookup is not shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void setAsNotificationSoundCopiesRegistersAndSetsTheAsset() throws Exception {
        // The system: settings not yet writable, storage permission asked for with a rationale.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED means write-settings is not granted, so the screen must ask for it first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a rationale expected, the storage step must show its explanation as a confirm
        // before it requests the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio279786 screen = Robolectric.buildActivity(Audio279786.class).setup().get();
        settle();
        // Row 1 of Audio279786 is tone_e.wav, the asset compared at the end.
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        confirm(screen, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before RESULT_OK is delivered, as if the user had granted it in
        // settings.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        settle();
        confirm(screen, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, with the same request code and permissions the screen
        // asked with.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // The first intent that settle kept is the set-ringtone request, because AudioService
        // starts are dropped.
        Intent intent = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        settle();
        // The service's work is done once RINGTONE_SET is the last broadcast.
        assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast().getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The notification sound's URI must serve bytes identical to the packaged asset.
        assertArrayEquals(read(app.getAssets().open("Audio279786/tone_e.wav")), read(app.getContentResolver().openInputStream(sound)));
        try (Cursor row = app.getContentResolver().query(sound, new String[] {"_display_name", "relative_path", "is_notification", "is_ringtone"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The columns are joined into one string, so a mismatch shows all four at once.
            assertEquals("tone_e.wav " + Environment.DIRECTORY_NOTIFICATIONS + " 1 0", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2) + " " + row.getInt(3));
        }
    }

    @Test
    public void deniedStoragePermissionStartsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio279783 screen = Robolectric.buildActivity(Audio279783.class).setup().get();
        settle();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only the storage permission is requested.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // After a denial nothing may be started, so started stays empty.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(started.isEmpty());
    }

    @Test
    public void aLiveStreamIsNotMadeASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio279776 screen = Robolectric.buildActivity(Audio279776.class).setup().get();
        settle();
        setLiveStream(screen, "http://127.0.0.1:1/");
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        // A stream entry is refused with a toast that names the kind of sound, and no service is
        // started.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());
    }

    @Test
    public void aPageThatIsNotAStatusPageIsReportedAsAnError() throws Exception {
        String page = "<html><body>Not a Shoutcast server</body></html>";
        serve(page);
        // Holds what onError reports: index 0 is the data and index 1 is the code as a string.
        final String[] error = new String[2];
        // doInBackground is called directly on the test thread, without AsyncTask's scheduling.
        FileInfo info = new MetadataTask(new TrackInfoLoader.TrackInfoCallback() {
            public void onTrackInfo(FileInfo info) {
            }

            public void onError(String data, int code) {
                error[0] = data;
                error[1] = String.valueOf(code);
            }
        }).doInBackground("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        // For a page that is not a status page, the task returns the FileInfo.empty() instance and
        // reports the page text with code -1.
        assertSame(FileInfo.empty(), info);
        assertArrayEquals(new String[] {page, "-1"}, error);
    }

    /** Checks that the latest dialog asks the question, and says OK. */
    private void confirm(Activity screen, int question) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message shows which confirm is up, so a screen that asks out of order fails here.
        assertEquals(screen.getString(question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Serves page as the Shoutcast status page /7.html on 127.0.0.1. */
    private void serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The screen's first track becomes a live stream at uri. */
    private static void setLiveStream(Activity screen, String uri) {
        Playlist live = new Playlist.PlaylistExpander("live", "Live")
                .expand(new String[] {uri}, new String[] {"Radio"}, new String[] {""}, new String[] {"stream"}).build();
        // The field named playlist is set by reflection; this call changes nothing else on the
        // screen.
        ReflectionHelpers.setField(screen, "playlist", live);
    }

    /** Long-presses the row and picks the context menu entry. */
    private void choose(Activity screen, int row, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // performLongClick returns true only if a listener handled the press, so a row without a
        // menu fails here.
        assertTrue(list.getChildAt(row).performLongClick());
        // The menu's ListView is searched for anywhere under the dialog's decor view.
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their text. If none matches, nothing is clicked and a later
            // assertion fails.
            if (screen.getString(entry).equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        settle();
    }

    /** The texts the dialog shows under its title, headings left out. */
    private static List<String> shownTexts(Dialog dialog) {
        // The dialog must still be showing when its texts are read.
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        // Only the ScrollView's subtree is searched, which leaves out the title above it.
        View info = find(dialog.getWindow().getDecorView(), android.widget.ScrollView.class);
        collect(info, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A TextView counts only if it is shown, has an id, and its entry name does not end in
        // _heading. Any ViewGroup is searched in child order.
        if (view instanceof TextView && view.isShown() && view.getId() != View.NO_ID
                && !view.getResources().getResourceEntryName(view.getId()).endsWith("_heading")) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Depth-first search that returns the first match in child order, or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream; the stream is not closed here.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the playlist managers the screens start, keeps the other started services, and idles every looper. */
    private void settle() {
        // At most 20 rounds. It stops at the first round in which no service was started and every
        // looper was already idle.
        for (int round = 0; round < 20; round++) {
            boolean any = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                any = true;
                String name = intent.getComponent().getClassName();
                // Managers are matched by the suffix of their class name and loaded by name, so
                // every screen's manager runs.
                if (name.endsWith("_PlaylistManager")) {
                    try {
                        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                } else if (!name.equals(AudioService.class.getName())) {
                    started.add(intent);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only a looper with pending work marks the round as busy.
                if (!shadowOf(looper).isIdle()) {
                    any = true;
                    shadowOf(looper).idle();
                }
            }
            if (!any) {
                return;
            }
        }
    }
}
