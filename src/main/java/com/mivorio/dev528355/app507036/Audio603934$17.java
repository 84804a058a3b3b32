package com.mivorio.dev528355.app507036;

final class Audio603934$17 implements TrackInfoListener {
    final Audio603934 activity;
    final AudioItem item;

    Audio603934$17(Audio603934 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo blanks the artist, album and genre rather than leaving earlier values
        // or nulls.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoShoutcast = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoShoutcast = "";
        }
        // The year is always blank because this path never supplies it.
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        // The flag is set before dialog 2 is shown, and the pending request is cleared once the
        // fields are filled.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
