/*
 * Fills the owner's track-info fields when a lookup for one AudioItem finishes, then shows dialog
 * 2 in place of dialog 3. The constructor stores the owner and the item. onTrackInfo writes
 * directly into the owner's fields, calls updateTrackLabels, sets showingTrackInfo and opens the
 * dialog.
 */
package com.mivorio.dev528355.app507036;

final class Audio604065TrackInfoLoadListener implements TrackInfoListener {
    final Audio604065 owner;
    final AudioItem item;

    Audio604065TrackInfoLoadListener (Audio604065 owner,
                           AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info sets the track title, artist and album to empty strings rather than null. No
        // year field is assigned in this listener.
        if(info != null) {
            owner.trackInfoTrackTitle = info.title;
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
        } else {
            owner.trackInfoTrackTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        // Shoutcast text is never taken from info and is blanked on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        // showingTrackInfo is set before prepareTrackInfoDialog reads the owner's state.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
