package com.mivorio.dev528355.app507036;

final class Audio604074$18 implements Runnable {
    final Audio604074 audio;
    final AudioItem item;

    Audio604074$18 (Audio604074 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Used when no details are available. Title and description come from the item, the other
     * fields are blanked, and dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);

        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackLabels();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
