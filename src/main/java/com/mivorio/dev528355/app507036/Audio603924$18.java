package com.mivorio.dev528355.app507036;

final class Audio603924$18 implements java.lang.Runnable {
    final Audio603924 audio;
    final com.mivorio.dev528355.app507036.AudioItem item;

    Audio603924$18(Audio603924 audio, com.mivorio.dev528355.app507036.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description, with every other field
        // blank. prepareTrackInfoDialog runs before the fields are filled.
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
}
