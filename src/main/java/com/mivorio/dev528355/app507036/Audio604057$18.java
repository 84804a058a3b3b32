package com.mivorio.dev528355.app507036;

/**
 * Used when no track info is available. Fills the same fields as a null result in the info
 * listener, but calls access$5100 before setting them rather than after.
 */
final class Audio604057$18 implements Runnable {

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio604057.access$4900(audio);
        Audio604057.access$5100(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio604057.access$4700(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    Audio604057$18(Audio604057 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;

    }

    final Audio604057 audio;
    final AudioItem item;

}
