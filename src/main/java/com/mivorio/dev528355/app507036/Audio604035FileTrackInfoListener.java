/*
 * Callback that gets track metadata for one AudioItem of an Audio604035 and shows it in dialog 2
 * after dropping dialog 3. The item supplies the title and description, the TrackInfo supplies
 * artist, album and year, and the shoutcast text is always cleared.
 */
package com.mivorio.dev528355.app507036;

final class Audio604035FileTrackInfoListener implements TrackInfoListener {
    final Audio604035 activity;
    final AudioItem item;

    Audio604035FileTrackInfoListener(Audio604035 audio604035, AudioItem audioitem) {
        activity = audio604035;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Fields are filled before updateTrackLabels and prepareTrackInfoDialog run, so dialog
        // 2 shows this item. A null result blanks artist, album and year rather than keeping
        // earlier values.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            // Example: metadata with artist "A", album "B" and year "1999" fills those three
            // fields, while the title shown stays item.title and not any title the metadata
            // carries.
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Blank on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
