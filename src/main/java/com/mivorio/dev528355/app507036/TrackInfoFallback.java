/*
 * Shows dialog 2 using only the item's title and description, with the artist, album, year and
 * shoutcast fields blanked. prepareTrackInfoDialog runs before these fields and the showing flag
 * are set.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoFallback implements Runnable {
    final Audio603815 outer;
    final AudioItem item;

    TrackInfoFallback(Audio603815 audio603815, AudioItem item) {
        this.outer = audio603815;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
