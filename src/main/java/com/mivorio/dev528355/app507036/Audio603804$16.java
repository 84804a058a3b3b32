package com.mivorio.dev528355.app507036;

final class Audio603804$16 implements StreamInfoTask.ResultListener {
    final Audio603804 this$0;
    final AudioItem val$item;
    
    Audio603804$16(final Audio603804 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Hands the fetched stream info on together with the item this listener was created for.
     */
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfoDialog(this.val$item, trackInfo2);
    }
    
    /**
     * Only codes -3 and -1 keep the message in lastErrorHtml; any other code is dropped.
     */
    @Override
    public final void onError(final String message, final int n) {
        if (-3 == n || -1 == n) {
            this.this$0.lastErrorHtml = message;
        }
    }
}
