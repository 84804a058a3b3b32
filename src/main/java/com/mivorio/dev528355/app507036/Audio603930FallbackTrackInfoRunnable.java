/*
 * Opens dialog 2 for an item without lookup data. Title and description come from the item, while
 * artist, album, year and Shoutcast are set to empty strings. The labels are then refreshed and
 * showingTrackInfo is set.
 */
package com.mivorio.dev528355.app507036;

final class Audio603930FallbackTrackInfoRunnable implements Runnable {
    private final Audio603930 activity;
    final AudioItem item;

    Audio603930FallbackTrackInfoRunnable(Audio603930 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the listener but with no lookup result. Here the reset runs
        // before the fields are filled and before showingTrackInfo is set.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Called before this item's fields are assigned, whereas the file listener calls it after
        // updateTrackLabels.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
