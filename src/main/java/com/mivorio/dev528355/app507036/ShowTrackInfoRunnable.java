/*
 * Fills the activity's track-info fields from one AudioItem and shows dialog 2 after removing
 * dialog 3, blanking every field the item does not supply.
 */
package com.mivorio.dev528355.app507036;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio603853 outer;
    final AudioItem item;
    ShowTrackInfoRunnable(Audio603853 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Unlike Audio603853TrackInfoCallback, this runs before the fields are filled.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        Audio603853 self = outer;
        // Only the title and description come from the item; artist, album, year and Shoutcast are
        // set to empty strings.
        self.trackInfoArtist = "";
        self.trackInfoAlbum = "";
        self.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
