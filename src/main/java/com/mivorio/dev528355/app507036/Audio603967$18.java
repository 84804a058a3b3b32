package com.mivorio.dev528355.app507036;

final class Audio603967$18 implements Runnable {
    final Audio603967 outer;
    final AudioItem item;

    Audio603967$18(final Audio603967 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same as the track info listener but with no info: artist, title and genre are blank.
     * prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoTrackTitle = "";
        outer.trackInfoGenre = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
