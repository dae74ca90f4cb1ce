package com.mivorio.dev614192.app765048;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user in a toast.
 */
final class Audio279776$19 implements Runnable
{
    final Audio279776 outer;

    Audio279776$19(Audio279776 audio)
    {
        super();
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
