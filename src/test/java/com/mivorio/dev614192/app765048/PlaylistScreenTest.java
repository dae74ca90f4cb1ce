/*
 * Opens screens as a user would and checks their RecyclerView rows, the verbs they send their
 * playlist manager, and how the playing track survives a close, a reopen, a refresh and a
 * recreation. The helpers share state. open keeps the activity controller in screen. settle plays
 * the system: it hands each started Audio279786_PlaylistManager intent to a new service, records
 * the verb in delivered, and idles every looper. close tears the screen down and clears that
 * record. The window-size qualifier decides how many rows are laid out as children, which is what
 * rows reads.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** The track lists of the screens, as a user meets them, with the playlist manager they start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaylistScreenTest {
    /**
     * This prefix is cut from each delivered action, leaving only the verb, such as LOAD or
     * EXPAND.
     */
    private static final String MANAGER = "com.mivorio.dev614192.app765048.Audio279786.PlaylistManager.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Verbs in delivery order, compared through the list's toString, for example "[LOAD, EXPAND]".
     */
    private final List<String> delivered = new ArrayList<>();
    private ActivityController<? extends Activity> screen;
    private AudioService audio; // held here: ServiceBinder keeps only a weak reference

    @Before
    public void bindAudioService() {
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent("com.mivorio.dev614192.app765048.audio.action.START")));
    }

    private <T extends Activity> T open(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        screen = controller;
        // Settling before returning means the playlist work the screen started is done before the
        // test reads any rows.
        settle();
        return controller.get();
    }

    /** Leaves the screen (which saves an expanded list) and forgets what the manager was sent. */
    private void close() {
        // Settling after destroy delivers what the teardown sent. Clearing afterwards means the
        // next open records only its own verbs.
        screen.pause().stop().destroy();
        settle();
        delivered.clear();
    }

    /** Plays the system's part: delivers the intents the screen sent its playlist manager. */
    private void settle() {
        // Ten rounds, because handling one intent can post work that starts another. Each round
        // drains the started services, then idles every looper.
        for (int round = 0; round < 10; round++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Any other started service is popped and dropped here, so a test that needs such
                // an intent must take it before settling.
                if (started.getComponent().getClassName().equals(Audio279786_PlaylistManager.class.getName())) {
                    delivered.add(started.getAction().substring(MANAGER.length()));
                    // A fresh manager instance gets each intent, and the looper idling below runs
                    // the work it queued.
                    Robolectric.buildService(Audio279786_PlaylistManager.class, started).create().startCommand(0, 1);
                }
            }
            // Every looper is idled, not only the main one, so background handler threads also
            // run.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static String rows(Activity activity) {
        return rows(activity, R.id.row_title);
    }

    private static String rows(Activity activity, int text) {
        // Only the rows the RecyclerView has laid out are read, so the result depends on the
        // window size and the scroll position.
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(text)).getText().toString());
        }
        return texts.toString();
    }

    @Test
    public void tonesFirstOpenExpandsAndSavesThenALaterOpenLoadsTheFile() {
        Audio279786 first = open(Audio279786.class);
        // On the first open there is no saved file, so LOAD is followed by EXPAND.
        assertEquals("[LOAD, EXPAND]", delivered.toString());
        assertEquals("[A, E, Low C, G]", rows(first));
        // Tracks that have no description show empty text, which appears as the blank entries.
        assertEquals("[A plain A tone, A plain E tone, , ]", rows(first, R.id.row_description));
        // The expanded list is written out, so the final status is SAVED and the file exists.
        assertEquals(PlaylistStatus.SAVED, Audio279786_PlaylistManager.readStatus(first));
        assertTrue(new File(app.getFilesDir(), "Audio279786_playlist.json").exists());

        close();
        Audio279786 later = open(Audio279786.class);
        // The reopen sends LOAD then SAVE, with no EXPAND, and shows the same rows.
        assertEquals("[LOAD, SAVE]", delivered.toString());
        assertEquals("[A, E, Low C, G]", rows(later));
    }

    @Test
    public void refreshExpandsAgainWithASpinnerMeanwhile() {
        Audio279786 tones = open(Audio279786.class);
        // Cleared so that only what the refresh sends is checked.
        delivered.clear();
        shadowOf(tones).clickMenuItem(R.id.refresh);
        // Until settle delivers the EXPAND, the refresh item carries an action view, the spinner;
        // afterwards the view is removed.
        assertNotNull(MenuItemCompat.getActionView(shadowOf(tones).getOptionsMenu().findItem(R.id.refresh)));
        settle();
        assertEquals("[EXPAND]", delivered.toString());
        assertNull(MenuItemCompat.getActionView(shadowOf(tones).getOptionsMenu().findItem(R.id.refresh)));
    }

    @Test
    public void aReopenedOrRefreshedListKeepsThePlayingTrack() {
        // Every media source reports a duration of 3000 ms and no preparation delay, so playback
        // can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        Audio279786 tones = open(Audio279786.class);
        ((RecyclerView) tones.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // The tap starts AudioService with a play intent. Handing that intent over by hand makes
        // row 2 the playing track before the screen closes.
        audio.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        close();
        tones = open(Audio279786.class);
        // Row 2 must stay activated both after the reopen and after the refresh below.
        assertTrue(((RecyclerView) tones.findViewById(R.id.recycler)).getChildAt(2).isActivated());
        shadowOf(tones).clickMenuItem(R.id.refresh);
        settle();
        assertTrue(((RecyclerView) tones.findViewById(R.id.recycler)).getChildAt(2).isActivated());
        // The service must still be on index 2 after the refresh.
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        // Next from index 2 moves to the fourth track, tone_g.wav, in the order A, E, C, G.
        tones.findViewById(R.id.next).performClick();
        audio.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals("tone_g.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void aTapPlaysTheRowAndTheLongPressMenuReachesTheScreen() {
        Audio279776 bells = open(Audio279776.class);
        assertEquals("[Low bell, Middle bell, High bell, Double bell]", rows(bells));
        RecyclerView list = bells.findViewById(R.id.recycler);
        // Row 0 starts out activated as the current track, and row 2 does not.
        assertTrue(list.getChildAt(0).isActivated());
        assertFalse(list.getChildAt(2).isActivated());

        list.getChildAt(2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        // The play intent carries the tapped row as TRACK_INDEX. The default of -1 would show that
        // the extra is missing.
        assertEquals(2, play.getIntExtra("com.mivorio.dev614192.app765048.extra.TRACK_INDEX", -1));

        // A long press opens the context menu as an AlertDialog list whose last entry is Share.
        list.getChildAt(2).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Share", menu.getAdapter().getItem(menu.getCount() - 1).toString());
        // Only the position selects Share; a null view and id 0 are passed.
        menu.performItemClick(null, menu.getCount() - 1, 0);
        Intent share = shadowOf(bells).getNextStartedActivity();
        // The share text must name the track of the long-pressed row.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("High bell"));
    }

    /**
     * Under Robolectric, showDialog does not register the activity's managed dialogs, so the test
     * reopens the saved dialog in the new activity as Android's restoreManagedDialogs would.
     */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void recreationBringsBackTheListPositionAndTheTrackInfo() throws Exception {
        Audio279776 bells = open(Audio279776.class);
        RecyclerView list = bells.findViewById(R.id.recycler);
        // In the shorter h400dp window, scrolling to the last position leaves only the last two
        // rows laid out.
        list.scrollToPosition(3);
        settle();
        assertEquals("[High bell, Double bell]", rows(bells));
        // Child 0 is now High bell. Menu position 0 opens its track info.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Polls at most 50 times, 20 ms apart (about one second), settling each time, until the
        // screen reports that it shows the track info.
        for (int i = 0; i < 50 && !bells.showingTrackInfo; i++) {
            Thread.sleep(20);
            settle();
        }
        assertTrue(bells.showingTrackInfo);

        Bundle state = new Bundle();
        // The state is saved before pause, stop and destroy, so the bundle holds the list position
        // and the info state that setup(state) restores.
        screen.saveInstanceState(state).pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio279776.class).setup(state);
        settle();
        Audio279776 again = (Audio279776) screen.get();
        assertEquals("[High bell, Double bell]", rows(again));
        // showDialog(2) reopens the dialog from the restored state. Its title must be High bell,
        // the track that was long-pressed before recreation.
        again.showDialog(2);
        assertEquals("High bell", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
