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
        // Fills the same fields as the null-info path of Audio603871$17, but calls access$5100
        // before the fields are set rather than after.
        this.audio.removeDialog(3);
        Audio603871.access$4900(this.audio);
        Audio603871.access$5100(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio603871.access$4700(this.audio);
        this.audio.trackInfoPending = true;
        this.audio.showDialog(2);
    }
}
