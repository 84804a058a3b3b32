/*
 * Applies a finished track-info lookup for one AudioItem to an Audio603827 activity. The fields
 * are reset, title and description come from the item, and artist, album and year come from the
 * result or are blanked when it is null. Dialog 2 is shown once the labels are updated.
 */
package com.mivorio.dev528355.app507036;

final class Audio603827FileTrackInfoListener implements TrackInfoListener {
    final Audio603827 activity;
    final AudioItem item;

    Audio603827FileTrackInfoListener(Audio603827 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();

        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, matching the fallback
        // runnable.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This is always cleared, so earlier stream details never carry over.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        // The dialog is prepared after every field and showingTrackInfo have been set.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
