/*
 * Drives the screens Audio279776 and Audio279783 against one real AudioService and checks what
 * they show and what the service does. Binding is wired so that the screens receive this test's
 * service binder. Intents the screens start for AudioService are handed to onStartCommand by
 * deliver(), and intents for any other component are dropped. ShadowMediaPlayer makes every track
 * 3000 ms long with no preparation delay.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The screens' audio jobs, through their own code; Robolectric plays the system and the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceScreenTest {
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding returns this instance's binder, so the screen and the assertions both observe
        // the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Idling lets the posted service connection callbacks run before the test starts tapping.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Hands the intents the screen started to the bound service, as the system would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        deliver();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tapTrack_playsAssetShowsTitleAndMovesTime() {
        Audio279776 a = open(Audio279776.class);
        a.onTrackClick(1);
        deliver();

        assertTrue(service.isPlaying());
        assertEquals("bell_mid.wav", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Middle bell", text(a, R.id.track_title));
        // 3000 ms appears as 0:03, and after 1000 ms of playback the current time reads 0:01 and
        // the seek bar sits near 1000, so its progress is counted in milliseconds.
        assertEquals("0:03", text(a, R.id.time_total));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(a, R.id.time_current));
        assertEquals(1000, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void controlButtons_pausePlayNextPrevSeekStop() {
        Audio279783 a = open(Audio279783.class);
        a.onTrackClick(0);
        deliver();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        click(a, R.id.pause);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After 500 ms in the paused state the current-time view is invisible; resuming makes it
        // visible again and continues within 50 ms of the paused position.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getCurrentPosition(), 50);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(a, R.id.next);
        assertEquals("Falling chime", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Rising chime", text(a, R.id.track_title));

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag by the user, so the screen passes 2000 ms on to the
        // service as a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.getCurrentPosition(), 50);

        shadowOf(a).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        // Stopping from the menu also clears the track title on screen.
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void repeatAndShuffleButtons_toastSaveAndServiceFollows() {
        Audio279776 a = open(Audio279776.class);
        a.onTrackClick(3);
        deliver();
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // 3000 ms is one full track, so under ONE_TRACK the same track is still playing
        // afterwards.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        assertEquals("bell_double.wav", service.getCurrentItem().uri);

        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // Under ALL_TRACKS the finish of track 3 moves on to bell_low.wav.
        assertEquals("bell_low.wav", service.getCurrentItem().uri);

        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle choice is saved in the shared preferences named here under PLAYLIST_MODE.
        assertEquals("SHUFFLE", app.getSharedPreferences("com.mivorio.dev614192.app765048.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void playing_runsInForegroundWithActionButtonsAndHoldsFocus() {
        Audio279783 a = open(Audio279783.class);
        a.onTrackClick(2);
        deliver();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        // The notification carries four action buttons, and the one at index 1 targets
        // AudioService with the pause action.
        assertEquals(4, n.actions.length);
        Intent pause = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(service.getPauseAction(), pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());
        assertEquals(AudioService.AudioFocus.Focused, service.focusState);
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());

        service.onStartCommand(pause, 0, 2);
        assertTrue(service.isPaused());
        n = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        // The notification with id 2 is posted again after the pause, and the same slot now
        // carries the play action.
        assertEquals(service.getPlayAction(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());

        shadowOf(a).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping from the menu ends the foreground state and gives up audio focus.
        assertEquals(AudioService.AudioFocus.NoFocus, service.focusState);
    }

    @Test
    public void optionsMenu_sharesNowPlayingTextAndStops() {
        Audio279776 a = open(Audio279776.class);
        a.onTrackClick(2);
        deliver();

        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        // The share text is "Listening to " followed by the title of the current track.
        assertEquals("Listening to High bell", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void failingTrack_screenShowsTheError() {
        Audio279776 a = open(Audio279776.class);
        a.onTrackClick(0);
        // The intent started by the tap is discarded, and the test sends its own play command so
        // that it can reach the player before the looper is idled.
        shadowOf(app).getNextStartedService();
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(
                "com.mivorio.dev614192.app765048.extra.TRACK_INDEX", 0), 0, 1);
        // Fires the player's error listener as a decoder failure would, and the service then stops
        // and the title view shows the error text.
        shadowOf((MediaPlayer) service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(service.isStopped());
        assertEquals("Cannot play Low bell", text(a, R.id.track_title));
    }
}
