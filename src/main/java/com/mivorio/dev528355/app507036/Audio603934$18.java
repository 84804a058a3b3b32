package com.mivorio.dev528355.app507036;

final class Audio603934$18 implements Runnable {
    final Audio603934 activity;
    final AudioItem item;

    Audio603934$18(Audio603934 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The fields are filled the same way as for a null trackInfo, except that the request is
        // cleared before they are set.
        this.activity.removeDialog(3);
        Audio603934.cancelTrackInfoTimeout(this.activity);
        Audio603934.clearTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoYear = "";
        this.activity.infoDescription = this.item.description;
        Audio603934.updateTrackInfo(this.activity);
        // The flag is set before dialog 2 is shown.
        this.activity.trackInfoDialogShown = true;
        this.activity.showDialog(2);
    }
}
