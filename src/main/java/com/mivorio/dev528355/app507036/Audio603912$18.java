package com.mivorio.dev528355.app507036;

final class Audio603912$18 implements Runnable {
    final Audio603912 audio;
    final AudioItem item;

    Audio603912$18(Audio603912 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Used when no track info is available. It fills the same fields with only the item's title
     * and description and leaves the rest empty.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackLabels();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
