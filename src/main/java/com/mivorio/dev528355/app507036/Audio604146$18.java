package com.mivorio.dev528355.app507036;

final class Audio604146$18 implements Runnable {
    final AudioItem item;
    final Audio604146 audio;

    Audio604146$18(Audio604146 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: only title and location come from the item,
        // and every other info field is empty.
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.prepareTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.uri;

        audio.updateTrackLabels();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

}
