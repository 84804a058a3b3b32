/*
 * Fallback for Audio603956 when no TrackInfo is available. It removes dialog 3, resets and
 * prepares the track-info state, and writes the item's title and description with the other fields
 * blank. It then updates the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603956FallbackTrackInfoRunnable implements Runnable {
    final Audio603956 audio;
    final AudioItem item;

    Audio603956FallbackTrackInfoRunnable(Audio603956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with every track field blank. prepareTrackInfoDialog runs here before the
        // fields are filled.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        // Only the title and description carry item data; shoutcast, artist, album and year are
        // set to empty strings.
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackLabels();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
