/*
 * Fallback for Audio603957 when no TrackInfo exists for the captured item. After resetting the
 * track-info state, it shows dialog 2 with the item's title and description and blank artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev528355.app507036;

final class Audio603957FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio603957 activity;

    Audio603957FallbackTrackInfoRunnable(Audio603957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // prepareTrackInfoDialog runs right after the reset, before any field is written; the
        // listener path calls it last.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        // Set before showDialog, matching the path that has track info.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
