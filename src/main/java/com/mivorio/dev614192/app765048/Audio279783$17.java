package com.mivorio.dev614192.app765048;

/**
 * Fills the track-info fields and shows dialog 2, after closing dialog 3.
 */
final class Audio279783$17 implements TrackInfoLoader.TrackInfoCallback
{
    final Audio279783 outer;
    final AudioItem item;

    Audio279783$17(Audio279783 audio, AudioItem audioItem)
    {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo (FileInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.hideRefreshSpinner();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // The fields and views are set before prepare and show, so the dialog opens with current
        // data.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
