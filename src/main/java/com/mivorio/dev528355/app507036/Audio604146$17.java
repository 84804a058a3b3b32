package com.mivorio.dev528355.app507036;

final class Audio604146$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio604146 audio;

    Audio604146$17(Audio604146 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Title and location always come from the item. A null trackInfo leaves artist, album and
        // genre empty. All fields are filled before showDialog(2).
        audio.removeDialog(3);
        Audio604146.access$4900(audio);

        audio.infoTitle = item.title;

        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoLocation = item.location;

        Audio604146.access$4700(audio);

        audio.infoReady = true;

        Audio604146.access$5100(audio);

        audio.showDialog(2);
    }

}
