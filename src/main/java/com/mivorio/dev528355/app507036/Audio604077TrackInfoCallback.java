/*
 * Turns a finished lookup for one AudioItem into Audio604077's track-info dialog. onTrackInfo
 * writes into the activity's fields, refreshes the labels, sets the showing flag and then shows
 * dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fills the activity's track-info fields from a lookup, then removes dialog 3 and shows dialog 2.
 * A null track leaves artist, album and genre empty. Title and URL always come from the item.
 */
final class Audio604077TrackInfoCallback implements TrackInfoListener {
        Audio604077TrackInfoCallback(Audio604077 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo track) {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            // For a non-null track, artist, album and genre are copied from it unchanged.
            if (track != null) {
                activity.trackInfoArtist = track.artist;
                activity.trackInfoAlbum = track.album;
                activity.trackInfoGenre = track.genre;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            }
            activity.trackInfoShoutcast = "";
            // This callback stores item.uri in trackInfoUrl and sets no description field, unlike
            // the other screens' lookup listeners.
            activity.trackInfoUrl = item.uri;
            activity.updateTrackLabels();

            // Flag set before prepareTrackInfoDialog and showDialog run.
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();

            activity.showDialog(2);
        }
        
        private final AudioItem item;
        private final Audio604077 activity;
}
