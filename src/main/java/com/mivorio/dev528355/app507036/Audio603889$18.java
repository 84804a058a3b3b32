package com.mivorio.dev528355.app507036;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike the track-info
 * listener, it prepares the track-info dialog before filling the fields.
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
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
