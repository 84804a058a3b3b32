package com.mivorio.dev528355.app507036;

final class Audio603827$18 implements Runnable {
    final /* synthetic */ Audio603827 this$0;
    final /* synthetic */ AudioItem val$currentItem;

    Audio603827$18(Audio603827 audio603827, AudioItem audioItem) {
        this.this$0 = audio603827;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();

        // Same result as a null track info: only title and description come from the item.
        // prepareTrackInfoDialog runs before the fields are set here.
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;

        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
