package com.mivorio.dev528355.app507036;

final class Audio603972$17
implements TrackInfoListener {
    final AudioItem item;
    final Audio603972 outer;

    Audio603972$17( Audio603972 audio603972, AudioItem audioItem) {
        this.outer = audio603972;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, artist, album and genre are blanked instead of keeping old values.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoGenre = trackInfo.genre;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
        }
        // The comment is always cleared, and title and description always come from the item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All fields are set before the labels are refreshed and dialog 2 is shown, so the dialog
        // shows this item.
        this.outer.updateTrackLabels();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
