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
        Audio603803.access$4900(this.this$0);
        Audio603803.access$5100(this.this$0);
        this.this$0.infoItemTitle = this.val$item.title;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoExtra = "";
        this.this$0.infoItemDescription = this.val$item.description;
        Audio603803.access$4700(this.this$0);
        this.this$0.trackInfoUpdated = true;
        this.this$0.showDialog(2);
    }
}
