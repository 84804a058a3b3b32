package com.mivorio.dev528355.app507036;

final class Audio603912$17 implements TrackInfoListener {
    final Audio603912 audio;
    final AudioItem item;

    Audio603912$17(Audio603912 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio603912.access$4900(this.audio);
        this.audio.infoTitle = this.item.title;
        // When no info came back the tag fields are set to empty strings. The comment field is
        // cleared in both cases.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio603912.access$4700(this.audio);
        // trackInfoReady is set before showDialog(2).
        this.audio.trackInfoReady = true;
        Audio603912.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
