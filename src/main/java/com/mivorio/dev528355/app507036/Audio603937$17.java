package com.mivorio.dev528355.app507036;

/**
 * Fills the info fields, blanking title, artist and album when trackInfo is null. It always clears
 * infoComment, then shows dialog 2.
 */
final class Audio603937$17 implements TrackInfoListener {
    final Audio603937 audio;
    final AudioItem item;

    Audio603937$17(Audio603937 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio603937.access$4900(audio);
        audio.infoName = item.name;
        if (trackInfo != null) {
            audio.infoTitle = trackInfo.title;
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
        } else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio603937.access$4700(audio);
        audio.infoAvailable = true;
        Audio603937.access$5100(audio);
        audio.showDialog(2);
    }
}
