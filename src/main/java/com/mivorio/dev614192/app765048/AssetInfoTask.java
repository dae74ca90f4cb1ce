/*
 * Runs in the loader's background step: it opens the retriever on the asset's byte range and reads
 * the tags through UriInfoTask. The finally block releases the retriever and closes the descriptor
 * whether reading worked or not.
 */
package com.mivorio.dev614192.app765048;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags (artist, album, year) of a sound in the app's assets.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected FileInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset lies inside the app package, so the retriever is given the descriptor's
            // offset and length rather than a path.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return UriInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Only the first descriptor is read; a failure reports code -2 and yields an empty
            // FileInfo.
            callback.onError(String.valueOf(e), -2);
            return FileInfo.empty();
        } finally {
            UriInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
