package com.mivorio.dev528355.app507036;

final class Audio603967$18 implements Runnable {
    final Audio603967 outer;
    final AudioItem item;

    Audio603967$18(final Audio603967 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same as the track info listener but with no info: artist, title and genre are blank. Details
     * are cleared before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.clearTrackDetails();
        outer.link = this.item.link;
        outer.artist = "";
        outer.title = "";
        outer.genre = "";
        outer.albumArt = "";
        outer.description = this.item.description;
        outer.setStopButtonEnabled();
        outer.disableOptionsButton = true;
        outer.showDialog(2);
    }
}
