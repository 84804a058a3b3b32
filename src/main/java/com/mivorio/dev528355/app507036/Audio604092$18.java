package com.mivorio.dev528355.app507036;

final class Audio604092$18 implements Runnable {
    final AudioItem val$item;
    final Audio604092 this$0;

    Audio604092$18(Audio604092 audio604092, AudioItem audioItem) {
        this.this$0 = audio604092;
        this.val$item = audioItem;
    }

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
