package com.mivorio.dev528355.app507036;

final class Audio603808$18 implements Runnable {
    final Audio603808 this$0;
    final AudioItem val$audioItem;
    
    Audio603808$18(final Audio603808 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        // This is the same fill-in as the track info listener, but with no lookup data. Here
        // prepareTrackInfoDialog runs before the fields are filled rather than after.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Artist, album and year are left empty, never null.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
