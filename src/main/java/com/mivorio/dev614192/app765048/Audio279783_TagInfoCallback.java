/*
 * A TrackInfoLoader callback that copies artist, album and year from the lookup result into the
 * activity, then closes the spinner and shows the dialog.
 */
package com.mivorio.dev614192.app765048;

/**
 * Fills the track-info fields and shows the track-info dialog, after closing the loading dialog.
 */
final class Audio279783_TagInfoCallback implements TrackInfoLoader.TrackInfoCallback
{
    final Audio279783 outer;
    final AudioItem item;

    Audio279783_TagInfoCallback(Audio279783 audio, AudioItem audioItem)
    {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo (FileInfo trackInfo)
    {
        outer.removeDialog(Audio279783.ID_DIALOG_GETTING_TRACK_INFO);
        outer.hideRefreshSpinner();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description and the
        // other fields blank.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blank on this path whatever the lookup returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        // The flag is set before prepare and show, as in the blank-info Runnable.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio279783.ID_DIALOG_TRACK_INFO);
    }
}
