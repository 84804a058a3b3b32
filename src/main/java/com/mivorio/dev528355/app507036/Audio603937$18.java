package com.mivorio.dev528355.app507036;

/**
 * Sets the same fields as the track info callback with title, artist and album always blank. Here
 * prepareTrackInfoDialog runs before the fields are set.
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
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoTrackTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
