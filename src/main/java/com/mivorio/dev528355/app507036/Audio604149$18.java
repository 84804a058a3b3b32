package com.mivorio.dev528355.app507036;

final class Audio604149$18 implements Runnable {
    final Audio604149 audio;
    final AudioItem item;

    Audio604149$18(Audio604149 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the TrackInfoListener path, but with no track info. Artist, album, year
        // and comment are always blanked.
        this.audio.removeDialog(3);
        Audio604149.access$4900(this.audio);
        // Called here before the info fields are set, not after them.
        Audio604149.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio604149.access$4700(this.audio);
        this.audio.infoDialogRequested = true;
        this.audio.showDialog(2);
    }
}
