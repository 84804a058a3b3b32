package com.mivorio.dev528355.app507036;

final class Audio603871$18
implements Runnable {
    final Audio603871 audio;
    final AudioItem item;

    Audio603871$18(Audio603871 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the null-info path of Audio603871$17, but calls prepareTrackInfoDialog
        // before the fields are set rather than after.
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
