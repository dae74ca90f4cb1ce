/*
 * A Runnable that shows the track-info dialog when no tag data exists: it closes the "getting
 * track info" dialog and the refresh spinner, keeps the item's title and description, and blanks
 * every other field.
 */
package com.mivorio.dev614192.app765048;

final class Audio279783_BlankTrackInfo implements Runnable
{
    final Audio279783 outer;
    final AudioItem item;

    Audio279783_BlankTrackInfo(Audio279783 audio, AudioItem audioItem)
    {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio279783.ID_DIALOG_GETTING_TRACK_INFO);
        outer.hideRefreshSpinner();
        outer.trackInfoTitle = item.title;
        // Overwriting with empty strings leaves no value from an earlier lookup in these fields.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // As in the listener, the fields are set before prepare and show.
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio279783.ID_DIALOG_TRACK_INFO);
    }
}
