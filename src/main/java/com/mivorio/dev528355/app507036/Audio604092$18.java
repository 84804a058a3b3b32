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
        this.this$0.closeTaggedItem();
        this.this$0.populateTextFields();
        this.this$0.itemName = this.val$item.name;
        this.this$0.trackTitle = "";
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackComment = "";
        this.this$0.itemDescription = this.val$item.description;
        this.this$0.clearErrorInfo();
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
