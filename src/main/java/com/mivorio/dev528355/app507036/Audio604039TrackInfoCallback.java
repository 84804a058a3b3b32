/*
 * Shows metadata for one AudioItem of Audio604039 in dialog 2 after removing dialog 3. Unlike the
 * other screens' listeners it copies genre rather than year or track title, so it needs the
 * activity to have a trackInfoGenre field.
 */
package com.mivorio.dev528355.app507036;

final class Audio604039TrackInfoCallback implements TrackInfoListener {
    final Audio604039 outer;
    final AudioItem item;

    Audio604039TrackInfoCallback(Audio604039 audio604039, AudioItem audioItem) {
        outer = audio604039;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // A null trackinfo leaves artist, album and genre empty. Title and description always come
        // from the item, and showingTrackInfo is set before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            // Example: metadata with genre "Jazz" sets trackInfoGenre to "Jazz", and a null result
            // sets it to "".
            outer.trackInfoGenre = trackinfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        // Cleared on both branches.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
