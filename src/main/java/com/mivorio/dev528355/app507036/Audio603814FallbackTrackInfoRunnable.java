/*
 * Runnable for one AudioItem that removes PROGRESS_DIALOG on the Audio603814 activity. It then
 * fills the track-info fields with only the item's title and description and opens ALERT_DIALOG.
 */
package com.mivorio.dev528355.app507036;

final class Audio603814FallbackTrackInfoRunnable implements Runnable {
    final Audio603814 outer;
    final AudioItem item;
    
    Audio603814FallbackTrackInfoRunnable(final Audio603814 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. Artist, album, year and
        // shoutcast text are cleared to empty strings.
        this.outer.removeDialog(Audio603814.PROGRESS_DIALOG);
        this.outer.resetTrackInfo();
        // Here the dialog is prepared before any field is assigned.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        // The chained assignment gives trackInfoArtist, trackInfoAlbum and trackInfoYear the same
        // empty string.
        this.outer.trackInfoYear = (this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = ""));
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackLabels();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio603814.ALERT_DIALOG);
    }
}
