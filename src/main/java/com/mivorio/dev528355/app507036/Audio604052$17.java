package com.mivorio.dev528355.app507036;

final class Audio604052$17 implements TrackInfoListener {
    final Audio604052 owner;
    final AudioItem item;
    Audio604052$17(Audio604052 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and genre become empty strings rather than null.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }

        // Notes are always cleared; title and description always come from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        // Set before showDialog(2) so the details state is in place when the dialog is built.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
