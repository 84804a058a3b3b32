/*
 * Runnable for Audio603808 that opens dialog 2 for an item when no tag lookup is made. It writes
 * into the activity's shared trackInfo fields, so whatever an earlier track left there is reset or
 * overwritten before the labels are refreshed and the dialog is shown.
 */
package com.mivorio.dev528355.app507036;

final class Audio603808FallbackTrackInfoRunnable implements Runnable {
    final Audio603808 activity;
    final AudioItem item;
    
    Audio603808FallbackTrackInfoRunnable(final Audio603808 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is the same fill-in as the track info listener, but with no lookup data. Here
        // prepareTrackInfoDialog runs before the fields are filled rather than after.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album and year are left empty, never null.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // Like the title, the description always comes from the item.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
