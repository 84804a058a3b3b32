package com.mivorio.dev528355.app507036;

final class Audio603967$17 implements TrackInfoListener {
    final Audio603967 outer;
    final AudioItem item;

    Audio603967$17(final Audio603967 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfoResult) {
        // Replaces dialog 3 with dialog 2. A null result gives empty strings instead of null.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = this.item.title;
        if (trackInfoResult != null) {
            outer.trackInfoArtist = trackInfoResult.artist;
            outer.trackInfoTrackTitle = trackInfoResult.title;
            outer.trackInfoGenre = trackInfoResult.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoTrackTitle = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the fields are set.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
