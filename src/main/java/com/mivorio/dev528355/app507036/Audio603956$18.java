package com.mivorio.dev528355.app507036;

final class Audio603956$18 implements Runnable {
    final /* synthetic */ Audio603956 audio;
    final /* synthetic */ AudioItem val$item;

    Audio603956$18(Audio603956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with every track field blank. Unlike the track-info listener, access$5100
        // runs here before the fields are filled.
        this.audio.removeDialog(3);
        Audio603956.access$4900(this.audio);
        Audio603956.access$5100(this.audio);
        this.audio.itemName = this.val$item.name;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.itemSubtitle = this.val$item.subtitle;
        Audio603956.access$4700(this.audio);
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
