/*
 * Track-info callback for Audio604127 bound to one item. It resets the activity's track fields,
 * refills them from the item and the optional result, updates the labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604127TrackInfoCallback implements TrackInfoListener {
    final Audio604127 owner;
    final AudioItem item;

    Audio604127TrackInfoCallback(Audio604127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The progress dialog is removed before the info dialog is shown.
        owner.removeDialog(3);

        // The reset runs before every assignment, so it cannot clear the new values.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if ( result != null ) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            // Without a lookup result, these fields are blanked so values from a previous track
            // are not shown.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        // Shoutcast is blank and the description comes from the item whether or not a result
        // arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
