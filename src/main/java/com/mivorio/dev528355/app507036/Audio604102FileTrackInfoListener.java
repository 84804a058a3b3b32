/*
 * Copies a track info result for one item into the Audio604102 track info fields, then replaces
 * dialog 3 with dialog 2. The item supplies the title and description, and a non-null result
 * supplies artist, album and year.
 */
package com.mivorio.dev528355.app507036;

final class Audio604102FileTrackInfoListener implements TrackInfoListener {

    final Audio604102 activity;
    final AudioItem item;

    Audio604102FileTrackInfoListener(Audio604102 audio604102, AudioItem audioitem) {
        activity = audio604102;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings, so values from a
        // previous item are never shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, because this path has no stream metadata.
        activity.trackInfoShoutcast = "";
        // Taken from the item, so it is the same whether or not trackinfo is null.
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        activity.showingTrackInfo = true;
        // Runs after the flag and labels are set, which is the reverse of the fallback runnable's
        // order.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
