/*
 * Callback that turns one item's tag lookup into dialog 2 for Audio603804. Title and description
 * always come from the item; only year, artist and album come from the tags, and the dialog is
 * prepared after all fields and labels are set.
 */
package com.mivorio.dev528355.app507036;

final class Audio603804FileTrackInfoListener implements TrackInfoListener {
    final Audio603804 activity;
    final AudioItem item;
    
    Audio603804FileTrackInfoListener(final Audio603804 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks year, artist and
     * album so values from an earlier track are never shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Reset comes before any write, so the assignments below decide what the dialog shows.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // Copied without a null check of their own.
            this.activity.trackInfoYear = trackInfo.year;
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
        }
        else {
            this.activity.trackInfoYear = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
        }
        // trackInfoShoutcast is cleared on both paths.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
