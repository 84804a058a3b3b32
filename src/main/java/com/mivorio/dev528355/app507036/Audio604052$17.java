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
        Audio604052.access$4900(owner);
        owner.detailsTitle = item.title;
        // With no track info, artist, album and genre become empty strings rather than null.
        if(trackInfo != null) {
            owner.detailsArtist = trackInfo.artist;
            owner.detailsAlbum = trackInfo.album;
            owner.detailsGenre = trackInfo.genre;
        } else {
            owner.detailsArtist = "";
            owner.detailsAlbum = "";
            owner.detailsGenre = "";
        }

        // Notes are always cleared; title and description always come from the item.
        owner.detailsNotes = "";
        owner.detailsDescription = item.description;
        Audio604052.access$4700(owner);
        // Set before showDialog(2) so the details state is in place when the dialog is built.
        owner.showingDetails = true;
        Audio604052.access$5100(owner);
        owner.showDialog(2);
    }
}
