/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev614192.app765048;

import android.widget.Toast;

final class Audio279786_TrackInfoFailure implements Runnable {
    final Audio279786 audio;

    Audio279786_TrackInfoFailure(Audio279786 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
