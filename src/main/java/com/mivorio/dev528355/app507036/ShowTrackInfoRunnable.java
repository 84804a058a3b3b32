package com.mivorio.dev528355.app507036;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio603853 outer;
    final AudioItem item;
    ShowTrackInfoRunnable(Audio603853 plain_, AudioItem item_) {
        super();
        outer = plain_;
        item = item_;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.endTrackInfoLookup();
        // Unlike TrackInfoCallback, this runs before the fields are filled.
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        Audio603853 self = outer;
        // Artist, album and year are always cleared here because no track info is used.
        self.trackArtist = "";
        self.trackAlbum = "";
        self.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
