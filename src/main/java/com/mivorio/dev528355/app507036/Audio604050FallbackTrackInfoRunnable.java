/*
 * Handles Audio604050's no-info case: between removing dialog 3 and showing dialog 2 it writes
 * that activity's trackInfo fields and showingTrackInfo directly.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows track info using only the item's title and description.
 */
final class Audio604050FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio604050 audio;

    Audio604050FallbackTrackInfoRunnable(final Audio604050 context, final AudioItem item) {
        this.audio = context;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Runs before the fields are assigned, unlike Audio604050FileTrackInfoListener, which
        // calls the static prepareTrackInfoDialog after them.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Every other field is set to empty before the labels are updated.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
