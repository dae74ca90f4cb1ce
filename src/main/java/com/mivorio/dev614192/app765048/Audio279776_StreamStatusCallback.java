package com.mivorio.dev614192.app765048;

/**
 * Lookup callback that hands results back to the activity and remembers a bad status page.
 */
final class Audio279776_StreamStatusCallback implements TrackInfoLoader.TrackInfoCallback
{
    final Audio279776 outer;
    final AudioItem item;

    Audio279776_StreamStatusCallback(Audio279776 audio, AudioItem audioItem)
    {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo (FileInfo lookupResult)
    {
        // The result goes straight to the activity, which decides what to show.
        outer.showTrackInfo(item, lookupResult);
    }

    @Override
    public final void onError (String data, int statusCode)
    {
        // remember the uri whose status page was bad, so it is not fetched again
        switch (statusCode)
        {
            // Only codes -3 and -1 (a bad page) count; other errors are ignored.
            case -3:
            case -1:
                // With no break, -3 falls through to here like -1; the uri last marked replaces
                // any earlier one.
                outer.lastBadHtml = item.uri;
        }
    }
}
