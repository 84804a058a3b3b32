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
        Audio603803.access$4900(this.this$0);
        this.this$0.infoItemTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        }
        else {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        // infoExtra is cleared on both paths.
        this.this$0.infoExtra = "";
        this.this$0.infoItemDescription = this.val$item.description;
        Audio603803.access$4700(this.this$0);
        this.this$0.trackInfoUpdated = true;
        Audio603803.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
