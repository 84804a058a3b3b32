package com.mivorio.dev528355.app507036;

final class Audio603827$17 implements TrackInfoListener {
    final /* synthetic */ Audio603827 this$0;
    final /* synthetic */ AudioItem val$currentItem;

    Audio603827$17(Audio603827 audio603827, AudioItem audioItem) {
        this.this$0 = audio603827;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();

        this.this$0.trackInfoTitle = this.val$currentItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This is always cleared, so earlier stream details never carry over.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
