package com.mivorio.dev528355.app507036;

final class Audio604149$18 implements Runnable {
    final Audio604149 audio;
    final AudioItem item;

    Audio604149$18(Audio604149 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the TrackInfoListener path, but with no track info. Artist, album, year
        // and comment are always blanked.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Called here before the info fields are set, not after them.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackLabels();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
