package com.mivorio.dev614192.app765048;

import android.widget.Toast;

/**
 * Failure path: closes the loading dialog and tells the user in a toast.
 */
final class Audio279783_TrackInfoFailure implements Runnable
{
    final Audio279783 outer;

    Audio279783_TrackInfoFailure(Audio279783 audio)
    {
        super();
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio279783.ID_DIALOG_GETTING_TRACK_INFO);
        // Only the loading dialog closes; the track-info fields are left as they were.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
