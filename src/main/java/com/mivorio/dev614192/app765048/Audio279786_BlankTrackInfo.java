/*
 * Fills the track info fields from the item alone, using its title and description and emptying
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev614192.app765048;

final class Audio279786_BlankTrackInfo implements Runnable {
    final Audio279786 audio;
    final AudioItem item;

    Audio279786_BlankTrackInfo(Audio279786 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // Emptied rather than left as they were, so values from an earlier track do not appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // As in the listener, the fields are set before prepare and show.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
