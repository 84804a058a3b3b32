package com.mivorio.dev528355.app507036;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other field empty.
 */
final class Audio603997$18 implements Runnable {
    final Audio603997    this$0;
    final AudioItem         val$audioItem;
    
    Audio603997$18(final Audio603997 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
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
