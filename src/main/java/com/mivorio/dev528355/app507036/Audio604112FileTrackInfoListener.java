/*
 * Track-info callback for Audio604112 bound to one item. It removes dialog 3, then resets and
 * refills the activity's track fields from the item and the received TrackInfo, refreshes the
 * labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604112FileTrackInfoListener implements TrackInfoListener {
    final Audio604112 activity;
    final AudioItem item;

    Audio604112FileTrackInfoListener(Audio604112 audio604112, AudioItem audioItem) {
        this.activity = audio604112;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // resetTrackInfo runs before any assignment, so only the values set below reach the
        // dialog.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path.
        this.activity.trackInfoShoutcast = "";
        // The description always comes from the item, even when trackInfo is not null.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        // The flag is set before showDialog(2), after dialog 3 is removed.
        this.activity.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields and labels are set, unlike the
        // fallback runnable.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
