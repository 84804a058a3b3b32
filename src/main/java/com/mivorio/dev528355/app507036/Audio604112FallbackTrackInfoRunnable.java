/*
 * Fallback runnable for Audio604112. It removes dialog 3, resets the track fields and opens dialog
 * 2 for the captured item with only its title and description, leaving artist, album, year and
 * shoutcast empty.
 */
package com.mivorio.dev528355.app507036;

final class Audio604112FallbackTrackInfoRunnable implements Runnable {
    final Audio604112 activity;
    final AudioItem item;

    Audio604112FallbackTrackInfoRunnable(Audio604112 audio604112, AudioItem audioItem) {
        this.activity = audio604112;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This fills the same fields as a null result in the listener, but calls
        // prepareTrackInfoDialog before setting them.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Labels are updated only after the last field is set, and showingTrackInfo becomes true
        // just before showDialog(2).
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
