package com.mivorio.dev528355.app507036;

final class Audio603957$18 implements Runnable {
    final AudioItem item;
    final Audio603957 activity;

    Audio603957$18(Audio603957 audio2, AudioItem item) {
        this.activity = audio2;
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
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackLabels();
        // Set before showDialog, matching the path that has track info.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
