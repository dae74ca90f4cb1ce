package com.mivorio.dev614192.app765048;

/**
 * Lookup callback that hands results to the activity and remembers a uri whose status page was
 * bad.
 */
final class Audio279786_StreamStatusCallback implements TrackInfoLoader.TrackInfoCallback {
    final Audio279786 audio;
    final AudioItem item;

    Audio279786_StreamStatusCallback(Audio279786 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(FileInfo result) {
        // The result is passed on unchanged; the activity decides what to show.
        audio.showTrackInfo(item, result);
    }

    /**
     * Codes -3 and -1 (a bad page) keep the uri, so it is not fetched again; every other code is dropped.
     */
    @Override
    public final void onError(String message, int code) {
        switch (code) {
        case -3:
        case -1: 
            audio.lastBadHtml = item.uri;
            break;
        }
    }
}
