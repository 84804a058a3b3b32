package com.mivorio.dev528355.app507036;

/**
 * Sets the same fields as the track info callback with title, artist and album always blank. Here
 * access$5100 runs before the fields are set.
 */
final class Audio603937$18 implements Runnable {
    final Audio603937 audio;
    final AudioItem item;

    Audio603937$18(Audio603937 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio603937.access$4900(audio);
        Audio603937.access$5100(audio);
        audio.infoName = item.name;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio603937.access$4700(audio);
        audio.infoAvailable = true;
        audio.showDialog(2);
    }
}
