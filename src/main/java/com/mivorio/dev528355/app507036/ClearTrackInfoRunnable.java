/*
 * Fills the outer object's track info fields with the given item's title and description, blanks
 * the artist, album, genre and Shoutcast fields, and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev528355.app507036;

final class ClearTrackInfoRunnable implements Runnable {
    final Audio604039 outer;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio604039 audio604039, AudioItem audioItem) {
        outer = audio604039;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        // These assignments come after resetTrackInfo and prepareTrackInfoDialog, so they override
        // whatever values those calls leave behind.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
