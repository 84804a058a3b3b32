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
        Audio604146.access$4900(audio);

        Audio604146.access$5100(audio);

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoLocation = item.location;

        Audio604146.access$4700(audio);

        audio.infoReady = true;

        audio.showDialog(2);
    }

}
