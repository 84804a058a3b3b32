/*
 * A Runnable that shows the track-info dialog for one AudioItem. It removes dialog 3, resets and
 * prepares the activity's track info, fills the title and URI from the item with the other fields
 * blank, updates the labels, and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class ShowTrackRunnable implements Runnable {
        ShowTrackRunnable(Audio604077 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoUrl = item.uri;
            activity.updateTrackLabels();
            activity.showingTrackInfo = true;

        activity.showDialog(2);
        }
        
        private final AudioItem item;
        private final Audio604077 activity;
}
