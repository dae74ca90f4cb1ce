package com.mivorio.dev614192.app765048;

import android.os.AsyncTask;

/**
 * Looks up what can be known about a track off the main thread and hands the result to the
 * callback. FileInfo.empty() means nothing was found. A cancelled task calls nothing.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, FileInfo> {

    public interface TrackInfoCallback {
        void onTrackInfo(FileInfo info);

        /** Called from the worker thread when a lookup fails, before onTrackInfo(FileInfo.empty()). */
        default void onError(String data, int code) {
        }
    }

    /**
     * Called from two threads: onError on the worker, onTrackInfo on the main thread.
     */
    final TrackInfoCallback callback;

    TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(FileInfo info) {
        callback.onTrackInfo(info);
    }
}
