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
        Audio603912.access$4900(this.audio);
        Audio603912.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio603912.access$4700(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
