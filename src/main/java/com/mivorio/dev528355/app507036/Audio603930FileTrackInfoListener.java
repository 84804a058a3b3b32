/*
 * Turns a track-info lookup result for one item into the contents of Audio603930's dialog 2. It
 * removes dialog 3, resets the track fields, assigns them from the item and the result, refreshes
 * the labels and sets showingTrackInfo. It then prepares and shows the dialog, so
 * prepareTrackInfoDialog always runs after every field has been assigned.
 */
package com.mivorio.dev528355.app507036;

final class Audio603930FileTrackInfoListener implements TrackInfoListener {
    private final Audio603930 activity;
    final AudioItem item;

    Audio603930FileTrackInfoListener(Audio603930 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank. Title and description always come
        // from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Blank on both branches, because TrackInfo is never read for this field.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        // This is set before the state is reset and before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
