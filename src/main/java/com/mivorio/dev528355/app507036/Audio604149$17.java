package com.mivorio.dev528355.app507036;

final class Audio604149$17 implements TrackInfoListener {
    final Audio604149 audio;
    final AudioItem item;

    Audio604149$17(Audio604149 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio604149.access$4900(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The comment is always cleared, whatever trackInfo contains.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio604149.access$4700(this.audio);
        // The flag is set before showDialog(2) is called.
        this.audio.infoDialogRequested = true;
        Audio604149.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
