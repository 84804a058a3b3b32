package com.mivorio.dev528355.app507036;

final class Audio604074$17 implements TrackInfoListener {
    final Audio604074 audio;
    final AudioItem item;

    Audio604074$17 (Audio604074 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills the track info fields and opens dialog 2. A null trackInfo leaves
     * artist, album and year empty instead of failing.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);

        Audio604074.access$4900(this.audio);
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        this.audio.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        this.audio.trackInfoYear = trackInfo != null ? trackInfo.year : "";
        // Always cleared, so a value from a previously shown track does not carry over.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio604074.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        Audio604074.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
