/*
 * Drives the per-screen playlist managers by calling onHandleIntent directly on the test thread,
 * with no worker thread. Each result is read from the suffix of the last broadcast action and from
 * the STATUS string in the manager's shared preferences. Intents follow a naming scheme. The
 * action is <package><screen>.PlaylistManager.action.<VERB>. Extras are named under
 * <package>PlaylistManager.extra. The FILENAME extra is <screen>_playlist.json in the files dir.
 * Each manager class holds its current playlist as static state, so tests set it before EXPAND or
 * SAVE and clear it so that LOAD must fill it again.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' intents on their own: each ends in a broadcast and a stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.mivorio.dev614192.app765048.";
    /**
     * The prefix shared by every extra key, such as FILENAME or SAVE_AFTER_EXPANDING.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One manager instance is created lazily by run and reused for later intents; it must be reset
     * to null when the screen changes.
     */
    private IntentService manager;

    /**
     * Every intent names its playlist file, so LOAD, SAVE and EXPAND all work on the same file in
     * the files dir.
     */
    private Intent intent(String screen, String action) {
        return new Intent(APP + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Intent expand(String screen) throws Exception {
        Intent intent = intent(screen, "EXPAND");
        // Each pass adds one extra, <ARRAY>_RES_ID, holding the resource id of that screen's track
        // array.
        for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            // For FILES this gives Audio279786_track_files. For TRACK_TYPES, lowercasing gives
            // track_types and removing "track_" leaves types, so the name is
            // Audio279786_track_types.
            String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
            // Reflection on the generated R.array class turns the name into its id; a missing
            // array throws NoSuchFieldException.
            intent.putExtra(EXTRA + array + "_RES_ID", R.array.class.getField(name).getInt(null));
        }
        return intent;
    }

    /** Hands the intent to the screen's manager as its worker thread would; returns the broadcast. */
    private String run(String screen, Intent intent) throws Exception {
        if (manager == null) {
            // The manager class is looked up by the name <package><screen>_PlaylistManager;
            // asSubclass fails at once if that class is not an IntentService.
            manager = (IntentService) Robolectric.buildService(Class.forName(APP + screen + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
        }
        // getDeclaredMethod finds onHandleIntent only if the concrete class declares it. The call
        // runs synchronously, so its broadcast is recorded before run continues.
        manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts from earlier runs stay in the recorded list, so only the newest one is read.
        String action = sent.get(sent.size() - 1).getAction();
        // Keeps only the text after the last dot, so an action ending in .PLAYLIST_LOADED gives
        // PLAYLIST_LOADED.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String status(String screen) {
        // Mode 0 is MODE_PRIVATE. The result is null while no status has been stored.
        return app.getSharedPreferences(APP + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /**
     * Builds a playlist from an expander that has only its cache key set. The tests hand it to a
     * manager as the current playlist, and EXPAND then fills it with four tracks for Audio279786.
     */
    private static Playlist shell(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.cacheKey = screen + "/playlist";
        return expander.build();
    }

    @Test
    public void loadTellsFreshStaleNotFoundAndUnreadableFilesApart() throws Exception {
        File file = new File(app.getFilesDir(), "Audio279786_playlist.json");
        // With no file yet, LOAD reports not loaded and stores NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", run("Audio279786", intent("Audio279786", "LOAD")));
        assertEquals("NOT_FOUND", status("Audio279786"));

        // A file that is not JSON makes the next LOAD store ERROR_LOADING instead of NOT_FOUND.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED", run("Audio279786", intent("Audio279786", "LOAD")));
        assertEquals("ERROR_LOADING", status("Audio279786"));

        Audio279786_PlaylistManager.setCurrentPlaylist(shell("Audio279786"));
        // With SAVE_AFTER_EXPANDING set, EXPAND writes a real playlist over the unreadable file,
        // ready to be loaded next.
        run("Audio279786", expand("Audio279786").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Playlist saved = Audio279786_PlaylistManager.getCurrentPlaylist();
        // The static playlist is cleared so that the LOAD below must rebuild it from the file;
        // saved keeps the copy to compare against.
        Audio279786_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run("Audio279786", intent("Audio279786", "LOAD")));
        assertEquals("FRESH", status("Audio279786"));
        assertTrue(saved.contentEquals(Audio279786_PlaylistManager.getCurrentPlaylist()));

        // The saved file is rewritten with its timestamp moved back by 86400001 ms, one day plus
        // one millisecond, which makes the default LOAD report STALE.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 86400001L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED", run("Audio279786", intent("Audio279786", "LOAD")));
        assertEquals("STALE", status("Audio279786"));
        // the age check: a max age of 0 or less reads a file of any age
        Intent anyAge = intent("Audio279786", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals("PLAYLIST_LOADED", run("Audio279786", anyAge));
        // readStatus turns the stored string into the enum, and a load of any age is stored as
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio279786_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandSavesOnlyWhenAskedAndEndsTheBusyStatus() throws Exception {
        File file = new File(app.getFilesDir(), "Audio279786_playlist.json");
        Audio279786_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND fails: the broadcast is ERROR and the stored status is
        // ERROR_EXPANDING.
        assertEquals("ERROR", run("Audio279786", expand("Audio279786")));
        assertEquals("ERROR_EXPANDING", status("Audio279786"));
        Audio279786_PlaylistManager.setCurrentPlaylist(shell("Audio279786"));
        assertEquals("PLAYLIST_EXPANDED", run("Audio279786", expand("Audio279786")));
        assertEquals(PlaylistStatus.EXPANDED, Audio279786_PlaylistManager.readStatus(app));
        // Without SAVE_AFTER_EXPANDING, expanding writes no file.
        assertFalse(file.exists());
        // After EXPAND returns, none of the busy checks may still report work in progress.
        assertFalse(Audio279786_PlaylistManager.isExpanding(app));
        assertFalse(Audio279786_PlaylistManager.isLoadingOrExpanding(app));
        // The four entries come from the Audio279786 track arrays.
        assertEquals(4, Audio279786_PlaylistManager.getCurrentPlaylist().size());

        // With the flag set, the last broadcast is PLAYLIST_SAVED instead of PLAYLIST_EXPANDED,
        // and the file now exists.
        assertEquals("PLAYLIST_SAVED", run("Audio279786", expand("Audio279786").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertFalse(Audio279786_PlaylistManager.isSavingOrExpanding(app));
        assertTrue(file.exists());
    }

    @Test
    public void saveNeedsAPlaylistAndCancelDropsTheNextLoad() throws Exception {
        Audio279786_PlaylistManager.setCurrentPlaylist(null);
        // SAVE with no current playlist fails the same way EXPAND does: the broadcast is ERROR and
        // the status is ERROR_SAVING.
        assertEquals("ERROR", run("Audio279786", intent("Audio279786", "SAVE")));
        assertEquals("ERROR_SAVING", status("Audio279786"));
        Audio279786_PlaylistManager.setCurrentPlaylist(shell("Audio279786"));
        assertEquals("PLAYLIST_SAVED", run("Audio279786", intent("Audio279786", "SAVE")));

        // CANCEL is sent through onStartCommand on the cached manager instead of through run. The
        // LOAD that follows must then end as CANCELLED_LOADING.
        manager.onStartCommand(intent("Audio279786", "CANCEL"), 0, 1);
        assertEquals("ERROR", run("Audio279786", intent("Audio279786", "LOAD")));
        assertEquals("CANCELLED_LOADING", status("Audio279786"));
    }

    @Test
    public void theOtherManagersExpandSaveAndLoadTheirScreensTracks() throws Exception {
        Audio279776_PlaylistManager.setCurrentPlaylist(shell("Audio279776"));
        Audio279783_PlaylistManager.setCurrentPlaylist(shell("Audio279783"));
        for (String screen : new String[] { "Audio279776", "Audio279783" }) {
            // Each screen has its own manager class, so the cached instance is dropped before the
            // loop switches screens.
            manager = null;
            assertEquals("PLAYLIST_EXPANDED", run(screen, expand(screen)));
            assertEquals("PLAYLIST_SAVED", run(screen, intent(screen, "SAVE")));
            assertEquals("PLAYLIST_LOADED", run(screen, intent(screen, "LOAD")));
            assertEquals("FRESH", status(screen));
        }
        // 4 and 3 are the track counts from each screen's own arrays.
        assertEquals(4, Audio279776_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(3, Audio279783_PlaylistManager.getCurrentPlaylist().size());
    }
}
