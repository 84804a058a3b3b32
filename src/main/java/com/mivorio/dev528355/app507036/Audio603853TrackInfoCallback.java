/*
 * Fills the Audio603853 activity's track fields for one item when its track info arrives, then
 * replaces dialog 3 with dialog 2. The order is remove, reset, fill, update labels, set
 * showingTrackInfo, prepare, show.
 */
package com.mivorio.dev528355.app507036;

final class Audio603853TrackInfoCallback implements TrackInfoListener {
    final Audio603853 outer;
    final AudioItem item;
    Audio603853TrackInfoCallback(Audio603853 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // self is the same object as outer, so this branch writes the same fields as the other
            // branch.
            Audio603853 self = outer;
            self.trackInfoArtist = "";
            self.trackInfoAlbum = "";
            self.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches. For example, a null trackInfo gives title =
        // item.title, description = item.description, and artist, album, year and shoutcast empty.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        // This runs after the fields are filled and applied.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
