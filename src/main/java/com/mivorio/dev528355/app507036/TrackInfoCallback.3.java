package com.mivorio.dev528355.app507036;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio603853 outer;
    final AudioItem item;
    TrackInfoCallback(Audio603853 plain_, AudioItem item_) {
        super();
        outer = plain_;
        item = item_;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        outer.trackTitle = item.title;
        // With no track info, artist, album and year become empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            Audio603853 self = outer;
            self.trackArtist = "";
            self.trackAlbum = "";
            self.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        // This runs after the fields are filled and applied.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
