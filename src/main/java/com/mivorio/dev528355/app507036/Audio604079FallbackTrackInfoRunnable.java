/*
 * Shows Audio604079's track-info dialog for an AudioItem when no lookup data is available. run
 * removes dialog 3, resets the fields, calls prepareTrackInfoDialog and fills title and
 * description from the item. It then refreshes the labels, sets showingTrackInfo and opens dialog
 * 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Same steps as Audio604079FileTrackInfoListener without any track info, so every metadata field except title
 * and description is reset to empty.
 */
final class Audio604079FallbackTrackInfoRunnable implements Runnable {
    private final Audio604079 outer;
    private final AudioItem item;

    Audio604079FallbackTrackInfoRunnable(Audio604079 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

                    @Override
                    public void run() {
                        outer.removeDialog(3);
                        outer.resetTrackInfo();
                        // Called before the fields are assigned, so it runs while they hold
                        // whatever resetTrackInfo left.
                        outer.prepareTrackInfoDialog();
                        outer.trackInfoTitle = item.title;
                        // Artist, year, album and shoutcast are all set to "" rather than null.
                        outer.trackInfoArtist = "";
                        outer.trackInfoYear = "";
                        outer.trackInfoAlbum = "";
                        outer.trackInfoShoutcast = "";
                        outer.trackInfoDescription = item.description;
                        outer.updateTrackLabels();
                        // Set just before showDialog, after the labels have been refreshed.
                        outer.showingTrackInfo = true;
                        outer.showDialog(2);
            		}
}
