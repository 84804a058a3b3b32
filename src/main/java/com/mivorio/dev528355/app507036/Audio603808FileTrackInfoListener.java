/*
 * Callback that turns one item's tag lookup into dialog 2 for Audio603808: it resets the
 * activity's trackInfo fields, fills artist, album and year from the tags, refreshes the labels,
 * then prepares and shows the dialog.
 */
package com.mivorio.dev528355.app507036;

final class Audio603808FileTrackInfoListener implements TrackInfoListener {
    final Audio603808 activity;
    final AudioItem item;
    
    Audio603808FileTrackInfoListener(final Audio603808 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        // Reset comes before any write, so the assignments below decide what the dialog shows.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year become empty strings, never null. Title
        // and description always come from the audio item.
        if (trackInfo != null) {
            // Tag values are copied without a null check of their own.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        // The flag is set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        // Prepared only after all fields are set, the reverse of the fallback runnable.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
