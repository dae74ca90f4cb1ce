package com.mivorio.dev614192.app765048;

import android.widget.Toast;

/**
 * Failure path: closes the loading dialog and tells the user in a toast.
 */
final class Audio279776_TrackInfoFailure implements Runnable
{
    final Audio279776 outer;

    Audio279776_TrackInfoFailure(Audio279776 audio)
    {
        super();
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio279776.DIALOG_LOADING);
        // Only the loading dialog is closed; the track-info fields keep their earlier values.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
