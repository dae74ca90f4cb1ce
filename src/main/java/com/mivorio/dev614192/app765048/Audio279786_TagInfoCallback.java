/*
 * Receives a loader result for an item and shows it in dialog 2 after removing dialog 3. Title and
 * description come from the item, artist, album and year from the result, and the shoutcast field
 * is always emptied.
 */
package com.mivorio.dev614192.app765048;

final class Audio279786_TagInfoCallback implements TrackInfoLoader.TrackInfoCallback {
    Audio279786_TagInfoCallback(Audio279786 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(FileInfo info)
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // A null result is shown as empty fields, so the dialog still opens with the item's own
        // title and description.
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio279786 audio;
    final AudioItem item;
}
