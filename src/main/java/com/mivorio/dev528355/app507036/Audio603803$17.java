package com.mivorio.dev528355.app507036;

final class Audio603803$17 implements TrackInfoListener {
    final Audio603803 this$0;
    final AudioItem val$item;
    
    Audio603803$17(final Audio603803 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks title, artist and
     * album so values from an earlier track are never shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoTrackTitle = trackInfo.title;
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
        }
        else {
            this.this$0.trackInfoTrackTitle = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
