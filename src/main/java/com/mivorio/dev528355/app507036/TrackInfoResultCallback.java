/*
 * Fills the owner's track-info fields from the item and the looked-up TrackInfo, refreshes the
 * labels and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoResultCallback implements TrackInfoListener {
    final Audio604090 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio604090 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // updateTrackLabels runs before prepareTrackInfoDialog, and both run before the dialog is
        // shown.
        owner.showDialog(2);
    }
}
