package com.mivorio.dev528355.app507036;

final class Audio604047$17 implements TrackDetailsListener {
    final Audio604047 activity;
    final AudioItem item;

    Audio604047$17(Audio604047 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails pocketCastApiResult) {
        this.activity.removeDialog(3);
        Audio604047.access$4900(this.activity);
        this.activity.trackTitle = this.item.title;
        if (pocketCastApiResult != null) {
            this.activity.trackArtist = pocketCastApiResult.artist;
            this.activity.trackAlbum = pocketCastApiResult.album;
            this.activity.trackGenre = pocketCastApiResult.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUri = this.item.uri;
        Audio604047.access$4700(this.activity);
        // Set before dialog 2 is shown, so the dialog sees the track info as loaded.
        this.activity.trackInfoLoaded = true;
        Audio604047.access$5100(this.activity);
        this.activity.showDialog(2);
    }
}
