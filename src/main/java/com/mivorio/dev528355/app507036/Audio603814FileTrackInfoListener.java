/*
 * Applies a finished track-info lookup for one AudioItem to an Audio603814 activity. It drops
 * PROGRESS_DIALOG and resets the fields. Title and description come from the item, and artist,
 * album and year come from the result when one is given. It then refreshes the labels, sets
 * showingTrackInfo and shows ALERT_DIALOG.
 */
package com.mivorio.dev528355.app507036;

final class Audio603814FileTrackInfoListener implements TrackInfoListener {
    final Audio603814 outer;
    final AudioItem item;
    
    Audio603814FileTrackInfoListener(final Audio603814 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 before filling the fields and showing dialog 2.
        this.outer.removeDialog(Audio603814.PROGRESS_DIALOG);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            // With no info, artist, album and year are cleared to empty strings so values from an
            // earlier track do not remain.
            this.outer.trackInfoYear = (this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = ""));
        }
        // trackInfoShoutcast is blanked whether or not a result arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackLabels();
        this.outer.showingTrackInfo = true;
        // The dialog is prepared only after every field has been set.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(Audio603814.ALERT_DIALOG);
    }
}
