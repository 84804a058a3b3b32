/*
 * Fills the activity's track info fields once a track info result comes back for one item, then
 * opens dialog 2. onTrackInfo closes dialog 3 and resets first. It takes the title and description
 * from the bound item and the artist, year and album from the result. It then updates the labels,
 * sets showingTrackInfo, and prepares and shows the dialog.
 */
package com.mivorio.dev528355.app507036;

/**
 * Ends the lookup for the item and fills the track info fields from the track info when it arrives.
 */
final class Audio604079FileTrackInfoListener implements TrackInfoListener {
    private final Audio604079 outer;
    private final AudioItem item;

    Audio604079FileTrackInfoListener(Audio604079 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            // Runs before the assignments below, so whatever it sets, the values written here are
            // the ones left in place.
            outer.resetTrackInfo();
            outer.trackInfoTitle = item.title;
            // A null trackInfo clears artist, year and album to empty strings so the
            // previous track's values are not shown.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoYear = trackInfo.year;
                outer.trackInfoAlbum = trackInfo.album;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoYear = "";
                outer.trackInfoAlbum = "";
            }
            // Blank on both branches, because this listener never takes a Shoutcast value from
            // trackInfo.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackLabels();
            // Marked showing only after the views are updated, just before dialog 2 is shown.
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
}
