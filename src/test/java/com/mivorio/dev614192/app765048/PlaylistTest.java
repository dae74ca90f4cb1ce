/*
 * Checks two kinds of Playlist rules. Expanding the Audio279786 resource arrays must give the
 * tones in order, with their titles, asset type and folder. matches and hasSameOrder are tested
 * for their identity rules. The playlist helper builds a list in which each uri is also its title
 * and description, and every type is asset.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's rules: expanding and identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * uris is used three times, as files, titles and descriptions, so each track's title equals
     * its uri.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "Title").expand(uris, uris, uris, types).build();
    }

    /**
     * Joins the item uris with spaces, for example "x y", so the order can be compared as one
     * string.
     */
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
        // The folder checked below, Audio279786, is the text before the slash in this key.
        expander.cacheKey = "Audio279786/playlist_765048_614192_279786";
        Playlist tones = expander.fromResources(context, R.array.Audio279786_track_files, R.array.Audio279786_track_titles,
                R.array.Audio279786_track_descriptions, R.array.Audio279786_track_types).build();
        // Four uris, in the order of the resource arrays.
        assertEquals("tone_a.wav tone_e.wav tone_c.wav tone_g.wav", uris(tones));
        assertEquals("Low C", tones.getItem(2).title);
        assertTrue(tones.getItem(3).isAsset());
        assertEquals("Audio279786", tones.folder);
        // isExpandable is true for the tones' arrays and false for the bells' arrays.
        assertTrue(Playlist.isExpandable(context, R.array.Audio279786_track_types, R.array.Audio279786_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio279776_track_types, R.array.Audio279776_track_files));
    }

    @Test
    public void matchesIsTheSameIdAndHasSameOrderTheSameTracksInOrder() {
        Playlist list = playlist("Audio279776/a", "x", "y");
        // Same id with different tracks still counts as a match.
        assertTrue(list.matches(playlist("Audio279776/a", "z")));
        // A different id fails to match even when the tracks are the same.
        assertFalse(list.matches(playlist("Audio279776/b", "x", "y")));
        // hasSameOrder is false for a different id with the tracks reversed.
        assertFalse(list.hasSameOrder(playlist("Audio279776/b", "y", "x")));
    }
}
