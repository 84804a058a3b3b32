/*
 * Listener for one item's looked-up info on Audio603921. It resets the activity's track fields,
 * copies artist, album and genre from the result (or empty strings on null), takes the title and
 * description from the item, then shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603921TrackInfoCallback implements TrackInfoListener {
    final Audio603921 activity;
    final AudioItem item;

    Audio603921TrackInfoCallback(
            Audio603921 activity
            , AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            // This screen stores genre here, and trackInfoYear is not assigned anywhere in this
            // method.
            activity.trackInfoGenre = trackinfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are set before updateTrackLabels, and the dialog is shown last.
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
