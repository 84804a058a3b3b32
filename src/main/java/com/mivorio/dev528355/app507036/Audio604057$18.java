package com.mivorio.dev528355.app507036;

/**
 * Used when no track info is available. Fills the same fields as a null result in the info
 * listener, but calls prepareTrackInfoDialog before setting them rather than after.
 */
final class Audio604057$18 implements Runnable {

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio604057$18(Audio604057 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;

    }

    final Audio604057 audio;
    final AudioItem item;

}
