package com.mivorio.dev528355.app507036;

final class Audio603972$18
implements Runnable {
    final AudioItem item;
    final Audio603972 outer;

    Audio603972$18( Audio603972 audio603972, AudioItem audioItem) {
        this.outer = audio603972;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback without track info: only the item's title and description are filled.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // The dialog is prepared before the fields are set here, and the labels are refreshed
        // afterwards.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackLabels();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
