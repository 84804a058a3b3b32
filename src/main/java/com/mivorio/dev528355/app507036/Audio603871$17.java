package com.mivorio.dev528355.app507036;

final class Audio603871$17
implements TrackInfoListener {
    final Audio603871 audio;
    final AudioItem item;

    Audio603871$17(Audio603871 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio603871.access$4900(this.audio);
        this.audio.trackTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year become empty strings so
        // nothing from the previous track remains.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio603871.access$4700(this.audio);
        // Set before showDialog(2), so it is already true when the dialog is shown.
        this.audio.trackInfoPending = true;
        Audio603871.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
