/*
 * Fills outer's track-info fields from the item's title and description and from info's artist,
 * album and year, using empty strings when info is null. It then refreshes the labels, prepares
 * the dialog and shows dialog 2, after first removing dialog 3.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio603815 outer;
    final AudioItem item;

    TrackInfoCallback(Audio603815 audio603815, AudioItem item) {
        this.outer = audio603815;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        // Here the flag is set before prepareTrackInfoDialog. TrackInfoFallback resets first.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
