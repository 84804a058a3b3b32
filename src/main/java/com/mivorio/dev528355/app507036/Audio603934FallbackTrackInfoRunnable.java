/*
 * Shows dialog 2 for an item with no lookup result on Audio603934. It removes dialog 3 and calls
 * resetTrackInfo and prepareTrackInfoDialog. It then writes the item's title and description into
 * the trackInfo fields, with artist, album, Shoutcast and year empty, refreshes the labels and
 * shows the dialog.
 */
package com.mivorio.dev528355.app507036;

final class Audio603934FallbackTrackInfoRunnable implements Runnable {
    final Audio603934 activity;
    final AudioItem item;

    Audio603934FallbackTrackInfoRunnable(Audio603934 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The fields are filled the same way as for a null trackInfo, except that the request is
        // cleared before they are set.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        // The flag is set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
