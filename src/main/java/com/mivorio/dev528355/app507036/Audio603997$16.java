package com.mivorio.dev528355.app507036;

/**
 * Receives the track lookup for one audio item and shows the result for that item.
 */
final class Audio603997$16 implements StreamInfoTask.ResultListener {
    final Audio603997    this$0;
    final AudioItem         val$audioItem;
    
    Audio603997$16(final Audio603997 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackResult) {
        this.this$0.showTrackInfo(this.val$audioItem, trackResult);
    }
    
    @Override
    public final void onError(final String lastHtml, final int n) {
        // Only error codes -3 and -1 store the returned HTML; other codes leave lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastHtml;
        }
    }
}
