/*
 * Checks the playback rules of AudioService and SoundboardService by sending their actions to
 * onStartCommand and idling the main looper. ShadowMediaPlayer gives every source a duration of
 * 1000 ms and no preparation delay, so afterFinish() advancing 1100 ms always carries the current
 * track past its end. A three-track asset playlist of bells is shared by the service and the
 * assertions on its current index.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The rules playback rests on, driven through the services' started actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceRulesTest {
    private static final String TRACK_INDEX = "com.mivorio.dev614192.app765048.extra.TRACK_INDEX";
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay in milliseconds: 1000 ms long,
        // prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = bells();
        service.setPlaylist(playlist);
    }

    private static Playlist bells() {
        // The arrays run in parallel, one entry per track: file name, title, an unset third value,
        // and the source type.
        return new Playlist.PlaylistExpander("Audio279776/rules", "Bells").expand(
                new String[] {"bell_low.wav", "bell_mid.wav", "bell_high.wav"},
                new String[] {"Low", "Mid", "High"}, new String[3],
                new String[] {"asset", "asset", "asset"}).build();
    }

    private static void send(AudioService s, Intent intent) {
        s.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void play(int index) {
        send(service, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, index));
    }

    /** Lets the current track play to its end; the uri of what plays next, or null when stopped. */
    private String afterFinish() {
        // 1100 ms passes the 1000 ms duration, so the completion fires and the service picks what
        // plays next.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return service.isStopped() ? null : service.getCurrentItem().uri;
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void finishedTrack_followsRepeatMode() {
        play(0);
        // With the default repeat mode, finishing track 0 moves to track 1, while finishing the
        // last track stops playback and leaves the index at 2.
        assertEquals("bell_mid.wav", afterFinish());
        play(2);
        assertNull(afterFinish());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        assertEquals("bell_mid.wav", afterFinish());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        assertEquals("bell_low.wav", afterFinish());
    }

    @Test
    public void finishedTrack_underShuffleFollowsShuffledOrderOnceThenStops() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The playlist is shuffled from index 0 before playing; three distinct uris over three
        // finishes followed by a stop show the shuffled order is played through once.
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        play(0);
        Set<String> played = new HashSet<>();
        played.add(service.getCurrentItem().uri);
        played.add(afterFinish());
        played.add(afterFinish());
        assertEquals(3, played.size());
        assertNull(afterFinish());
    }

    @Test
    public void rewindAtFirstTrack_restartsIt() {
        play(0);
        // Rewinding 500 ms into the first track has no earlier track to go to, so it restarts
        // track 0 at position 0, give or take 50 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        send(service, new Intent(service.getRewindAction()));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(0, service.getCurrentPosition(), 50);
    }

    @Test
    public void failedPrepare_reportsErrorAndStops() {
        String url = "http://example.com/song.mp3";
        // Makes setting this url as the data source throw, so preparing the track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        service.setPlaylist(new Playlist.PlaylistExpander("Web/rules", "Web").expand(
                new String[] {url}, new String[] {"Song"}, new String[1], new String[] {"url"}).build());
        play(0);

        assertTrue(service.isStopped());
        // The error text is built from the track's title, and the failure also stops the
        // foreground state.
        assertEquals("Cannot play Song", lastBroadcast("com.mivorio.dev614192.app765048.broadcast.ERROR")
                .getStringExtra("com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void seekWhileNotPrepared_isIgnored() {
        // Called before any track is loaded, and it must not affect the later playback.
        service.seekTo(100);
        // A 500 ms preparation delay keeps the next track in the preparing state long enough to
        // seek during it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 500));
        play(0);
        assertTrue(service.isPreparing());
        service.seekTo(300);
        assertNull(lastBroadcast("com.mivorio.dev614192.app765048.broadcast.POSITION_CHANGED"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        // The position is near 0 after preparation, so the seek to 300 made while preparing was
        // dropped rather than applied later.
        assertEquals(0, service.getCurrentPosition(), 50);
    }

    @Test
    public void soundboard_playsOnItsOwnActions() {
        SoundboardService sb = Robolectric.buildService(SoundboardService.class).create().get();
        sb.setPlaylist(bells());
        send(sb, new Intent(sb.getPlayAction()).putExtra(TRACK_INDEX, 1));
        assertTrue(sb.isPlaying());
        // The soundboard runs in the foreground under notification id 1.
        assertEquals(1, shadowOf(sb).getLastForegroundNotificationId());

        send(sb, new Intent(sb.getPauseAction()));
        assertTrue(sb.isPaused());
        send(sb, new Intent("com.mivorio.dev614192.app765048.soundboard.action.PLAY_IF_PAUSED"));
        assertTrue(sb.isPlaying());
        send(sb, new Intent(sb.getSkipAction()));
        // Skipping from track 1 gives track 2, and rewinding then goes back to track 1.
        assertEquals("bell_high.wav", sb.getCurrentItem().uri);
        send(sb, new Intent(sb.getRewindAction()));
        assertEquals("bell_mid.wav", sb.getCurrentItem().uri);
        send(sb, new Intent("com.mivorio.dev614192.app765048.soundboard.action.PAUSE_IF_PLAYING"));
        assertTrue(sb.isPaused());
        // The URL action plays the intent's data uri directly and shows that uri as the
        // now-playing text.
        send(sb, new Intent("com.mivorio.dev614192.app765048.soundboard.action.URL",
                Uri.parse("http://example.com/horn.mp3")));
        assertTrue(sb.isPlaying());
        assertEquals("http://example.com/horn.mp3", sb.getNowPlayingText());
        send(sb, new Intent(sb.getStopAction()));
        assertTrue(sb.isStopped());
    }

    @Test
    public void soundboard_playWhilePlayingRestartsTheSound() {
        SoundboardService sb = Robolectric.buildService(SoundboardService.class).create().get();
        sb.setPlaylist(bells());
        send(sb, new Intent(sb.getPlayAction()).putExtra(TRACK_INDEX, 1));
        // Keeps the player so the test can check that replaying the same index reuses it rather
        // than creating a new one.
        MediaPlayer player = sb.player;
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        send(sb, new Intent(sb.getPlayAction()).putExtra(TRACK_INDEX, 1));
        assertTrue(sb.isPlaying());
        assertSame(player, sb.player);
        // Sent 600 ms into the track, the second play restarts the sound at position 0, give or
        // take 50 ms.
        assertEquals(0, sb.getCurrentPosition(), 50);
    }
}
