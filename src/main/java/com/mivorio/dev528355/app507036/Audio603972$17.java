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
        this.outer.clearTrackInfoFields();
        this.outer.trackTitle = this.item.title;
        // With no track info, artist, album and genre are blanked instead of keeping old values.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        // The comment is always cleared, and title and description always come from the item.
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        // All fields are set before the labels are refreshed and dialog 2 is shown, so the dialog
        // shows this item.
        this.outer.refreshTrackInfoLabels();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
