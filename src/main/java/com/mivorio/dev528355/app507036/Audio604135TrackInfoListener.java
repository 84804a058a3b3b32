/*
 * When a track info lookup for one AudioItem completes, fills the owner's track fields and shows
 * dialog 2: title and uri always come from the item, artist, album and genre come from the result,
 * and the description is blanked.
 */
package com.mivorio.dev528355.app507036;

final class Audio604135TrackInfoListener implements TrackInfoListener {
    final Audio604135 owner;
    final AudioItem item;

    Audio604135TrackInfoListener(Audio604135 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoGenre = trackinfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoDescription = "";
        owner.trackInfoUrl = item.uri;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
