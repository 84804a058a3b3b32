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
        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoGenre = trackInfo.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.uri;

        audio.updateTrackLabels();

        audio.showingTrackInfo = true;

        audio.prepareTrackInfoDialog();

        audio.showDialog(2);
    }

}
