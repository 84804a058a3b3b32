package com.mivorio.dev528355.app507036;

final class Audio604047$17 implements TrackInfoListener {
    final Audio604047 activity;
    final AudioItem item;

    Audio604047$17(Audio604047 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo pocketCastApiResult) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (pocketCastApiResult != null) {
            this.activity.trackInfoArtist = pocketCastApiResult.artist;
            this.activity.trackInfoAlbum = pocketCastApiResult.album;
            this.activity.trackInfoGenre = pocketCastApiResult.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = this.item.uri;
        this.activity.updateTrackLabels();
        // Set before dialog 2 is shown, so the dialog sees the track info as loaded.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
