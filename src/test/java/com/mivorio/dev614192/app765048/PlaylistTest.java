package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's rules: identity, indexes, moving on, shuffling, expanding, saving. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "Title").expand(uris, uris, uris, types).build();
    }

    private static String uris(Playlist playlist) {
        StringBuilder uris = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            uris.append(playlist.getItem(i).uri).append(' ');
        }
        return uris.toString().trim();
    }

    @Test
    public void theTonesM3uExpandsToItsEntriesSkippingCommentsAndBlankLines() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.cacheKey = "Audio279786/playlist_765048_614192_279786";
        Playlist tones = expander.fromResources(context, R.array.Audio279786_track_files, R.array.Audio279786_track_titles,
                R.array.Audio279786_track_descriptions, R.array.Audio279786_track_types).build();
        assertEquals("tone_a.wav tone_e.wav tone_c.wav tone_g.wav", uris(tones));
        assertEquals("Low C", tones.getItem(2).title);
        assertTrue(tones.getItem(3).isAsset());
        assertEquals("Audio279786", tones.folder);
        assertTrue(Playlist.isExpandable(context, R.array.Audio279786_track_types, R.array.Audio279786_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio279776_track_types, R.array.Audio279776_track_files));
    }

    @Test
    public void matchesIsTheSameIdAndContentEqualsTheSameTracks() {
        Playlist list = playlist("Audio279776/a", "x", "y");
        assertTrue(list.matches(playlist("Audio279776/a", "z")));
        assertFalse(list.contentEquals(playlist("Audio279776/a", "z")));
        assertTrue(list.contentEquals(playlist("Audio279776/b", "y", "x")));
        assertFalse(list.matches(playlist("Audio279776/b", "x", "y")));
        assertFalse(list.hasSameOrder(playlist("Audio279776/b", "y", "x")));
    }

    @Test
    public void getItemOutOfRangeIsNull() {
        Playlist list = playlist("Audio279776/a", "x", "y");
        assertNull(list.getItem(-1));
        assertNull(list.getItem(2));
        assertNull(list.getUri(2));
        assertEquals("y", list.getItem(1).uri);
    }

    @Test
    public void advanceAndMoveToPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist list = playlist("Audio279776/a", "x", "y");
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.moveToPrevious());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = playlist("Audio279776/a", "a", "b", "c", "d", "e", "f", "g", "h");
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        do {
            played.add(list.getCurrentIndex());
        } while (list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(8, played.size());
        assertEquals("a b c d e f g h", uris(list));
    }

    @Test
    public void aSavedPlaylistLoadsUnchanged() throws Exception {
        Playlist list = new Playlist.PlaylistExpander("Audio279786/p", "Tones").expand(new String[] { "a.wav", "http://h/b.mp3", "http://h:8000" },
                new String[] { "A", "B", "Radio" }, new String[] { "d1", "d2", "d3" }, new String[] { "asset", "url", "stream" }).build();
        list.description = "about";
        list.link = "http://h";
        list.imageUrl = "http://h/i.png";
        list.language = "en";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        new Playlist.PlaylistLoader(list).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist back = loader.readPlaylist(context);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        assertTrue(back.matches(list) && back.hasSameOrder(list));
        assertEquals("Tones Audio279786 about http://h http://h/i.png en ALL_TRACKS SHUFFLE",
                String.join(" ", back.title, back.folder, back.description, back.link, back.imageUrl, back.language,
                        back.repeatMode.name(), back.shuffleMode.name()));
        assertEquals("Radio d3 true", back.getItem(2).title + " " + back.getItem(2).description + " " + back.getItem(2).stream.isLive());
        assertTrue(back.getItem(1).isDownloadable() && back.getItem(0).isAsset());
    }

    @Test
    public void anAudioItemSurvivesAnIntent() {
        AudioItem item = new AudioItem("http://h:8000", "Radio", "live", AudioItem.Stream.LIVE);
        item.artist = "Artist";
        Intent intent = new Intent().putExtra("item", item);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        received.setExtrasClassLoader(AudioItem.class.getClassLoader());
        AudioItem back = received.getParcelableExtra("item");
        assertTrue(back.isSameAs(item) && back.stream.isLive());
        assertEquals("Radio live Artist", back.title + " " + back.description + " " + back.artist);
    }
}
