/*
 * Runnable for Audio603804 that shows dialog 2 when no lookup is made: it removes dialog 3, resets
 * the activity's trackInfo fields, prepares the dialog and only then writes the fields, refreshes
 * the labels and sets showingTrackInfo.
 */
package com.mivorio.dev528355.app507036;

final class Audio603804FallbackTrackInfoRunnable implements Runnable {
    final Audio603804 activity;
    final AudioItem item;
    
    Audio603804FallbackTrackInfoRunnable(final Audio603804 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Shows the info dialog with every track field blanked; only the item's own title and
     * description are filled.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // removeDialog drops dialog 3 from the managed dialogs rather than only hiding it.
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoYear = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
