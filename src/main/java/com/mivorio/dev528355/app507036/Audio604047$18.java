package com.mivorio.dev528355.app507036;

final class Audio604047$18 implements Runnable {
    final Audio604047 activity;
    final AudioItem item;

    Audio604047$18(Audio604047 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = this.item.uri;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
