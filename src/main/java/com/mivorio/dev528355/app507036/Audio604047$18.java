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
        Audio604047.access$4900(this.activity);
        Audio604047.access$5100(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUri = this.item.uri;
        Audio604047.access$4700(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
