package com.mivorio.dev528355.app507036;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike the track-info
 * listener, it starts the timer before filling the fields.
 */
final class Audio603889$18 implements Runnable {
    final Audio603889                       this$0;
    final AudioItem                         val$item;

    Audio603889$18(final Audio603889 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.shutdownTimer();
        this.this$0.startTimer();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.startProgressTimer();
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
