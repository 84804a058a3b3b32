package com.mivorio.dev528355.app507036;

final class Audio603814$16 implements StreamInfoTask.ResultListener {
    final Audio603814 outer;
    final AudioItem val$item;
    
    Audio603814$16(final Audio603814 audio603814, final AudioItem val$item) {
        this.outer = audio603814;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        this.outer.onTrackInfoReady(this.val$item, trackInfo2);
    }
    
    @Override
    public final void onError(final String lastErrorHtml, final int n) {
        // Only error codes -3 and -1 store the error HTML on the activity. All other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this.outer.lastErrorHtml = lastErrorHtml;
        }
    }
}
