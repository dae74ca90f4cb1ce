/*
 * On the AsyncTask worker thread, the tags of the first URI passed to execute are read through
 * MediaMetadataRetriever. Any RuntimeException is reported to the callback's onError with code -2
 * and then becomes an empty result. The retriever is released on every path.
 */
package com.mivorio.dev614192.app765048;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded tags (artist, album, year) of a sound at a URI (a web address or a file).
 */
public class UriInfoTask extends TrackInfoLoader<String> {

    public UriInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected FileInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; calling execute with no arguments throws inside the try and is
            // reported like any other failure.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            callback.onError(String.valueOf(e), -2);
            return FileInfo.empty();
        } finally {
            release(retriever);
        }
    }

    /** FileInfo.empty() when the sound has none of the tags. */
    static FileInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Only a sound lacking all three tags is empty; one with just an artist gets "" for album
        // and year.
        if (artist == null && album == null && year == null) {
            return FileInfo.empty();
        }
        FileInfo info = new FileInfo();
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Some API levels declare that release throws IOException, and a failure while cleaning up
        // is swallowed so it never replaces the result already chosen.
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
