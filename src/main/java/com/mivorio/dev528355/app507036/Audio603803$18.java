package com.mivorio.dev528355.app507036;

final class Audio603803$18 implements Runnable {
    final Audio603803 this$0;
    final AudioItem val$item;
    
    Audio603803$18(final Audio603803 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Shows the info dialog with every track field blanked; only the item's own title and
     * description are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoTrackTitle = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
