/*
 * Fallback for one item on Audio603978: removes dialog 3, then resets and prepares the track info
 * dialog. It fills title and description from the item, with empty artist, album, year and
 * shoutcast, refreshes the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603978ShowTrackInfoRunnable implements Runnable {
    final Audio603978 owner;
    final AudioItem item;

    Audio603978ShowTrackInfoRunnable(Audio603978 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
