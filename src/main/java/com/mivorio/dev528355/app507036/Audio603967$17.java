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
        // Replaces dialog 3 with dialog 2. A null result gives empty strings instead of null, and
        // album art is always cleared.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.link = this.item.link;
        if (trackInfoResult != null) {
            outer.artist = trackInfoResult.artist;
            outer.title = trackInfoResult.title;
            outer.genre = trackInfoResult.genre;
        } else {
            outer.artist = "";
            outer.title = "";
            outer.genre = "";
        }
        outer.albumArt = "";
        outer.description = this.item.description;
        outer.setStopButtonEnabled();
        outer.disableOptionsButton = true;
        // Track details are cleared after the fields are set.
        outer.clearTrackDetails();
        outer.showDialog(2);
    }
}
