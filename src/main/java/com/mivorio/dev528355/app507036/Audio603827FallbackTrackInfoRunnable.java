/*
 * Runnable that shows dialog 2 on an Audio603827 activity for one AudioItem when no track info is
 * available. It first removes dialog 3 and resets the fields, and leaves artist, album, year and
 * shoutcast text blank.
 */
package com.mivorio.dev528355.app507036;

final class Audio603827FallbackTrackInfoRunnable implements Runnable {
    final Audio603827 activity;
    final AudioItem item;

    Audio603827FallbackTrackInfoRunnable(Audio603827 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();

        // Same result as a null track info: only title and description come from the item.
        // prepareTrackInfoDialog runs before the fields are set here.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.updateTrackLabels();
        // showingTrackInfo is set only after the labels are updated, just before dialog 2 is
        // requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
