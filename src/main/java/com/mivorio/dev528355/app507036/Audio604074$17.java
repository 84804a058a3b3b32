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

        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        this.audio.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        this.audio.trackInfoYear = trackInfo != null ? trackInfo.year : "";
        // Always cleared, so a value from a previously shown track does not carry over.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackLabels();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
