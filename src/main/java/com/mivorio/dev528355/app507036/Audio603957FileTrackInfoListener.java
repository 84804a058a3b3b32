/*
 * Success path of Audio603957's track-info lookup. When the TrackInfo arrives for the captured
 * AudioItem, it removes dialog 3 and resets the track-info state. It then writes the item's title
 * and description and the TrackInfo's artist, album and year, updates the labels, prepares the
 * dialog and shows dialog 2. The steps match Audio603957FallbackTrackInfoRunnable, except for
 * where prepareTrackInfoDialog runs.
 */
package com.mivorio.dev528355.app507036;

final class Audio603957FileTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio603957 activity;

    Audio603957FileTrackInfoListener(Audio603957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Old track info is cleared and every field refilled before updateTrackLabels, so the
        // views never mix values from another track.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Without TrackInfo, artist, album and year are blank; title and description always come
        // from the item.
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is never taken from the TrackInfo, and description is always the item's own.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.updateTrackLabels();
        // Set before showDialog so the dialog is built knowing track info is being shown.
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after every field and the flag are set.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
