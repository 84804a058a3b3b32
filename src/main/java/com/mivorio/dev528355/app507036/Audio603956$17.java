package com.mivorio.dev528355.app507036;

final class Audio603956$17 implements TrackInfoListener {
    final /* synthetic */ Audio603956 audio;
    final /* synthetic */ AudioItem val$item;

    Audio603956$17(Audio603956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo2) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.val$item.title;
        // A null result still shows dialog 2, with title, artist and album blank.
        if (trackInfo2 != null) {
            this.audio.trackInfoShoutcast = trackInfo2.title;
            this.audio.trackInfoArtist = trackInfo2.artist;
            this.audio.trackInfoAlbum = trackInfo2.album;
        } else {
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
        }
        // Genre is always cleared because this listener never fills it.
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.val$item.description;
        this.audio.updateTrackLabels();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
