package com.mivorio.dev528355.app507036;

/**
 * Only error codes -3 and -1 store the text in lastBadHtml; any other code is ignored.
 */
final class Audio603808$16 implements StreamInfoTask.ResultListener {
    final Audio603808 this$0;
    final AudioItem val$audioItem;
    
    Audio603808$16(final Audio603808 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackResult) {
        this.this$0.showTrackInfo(this.val$audioItem, trackResult);
    }
}
