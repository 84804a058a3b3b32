package com.mivorio.dev528355.app507036;

/**
 * Bound to one item; results are passed to showTrackInfo for that item.
 */
final class Audio604092$16 implements StreamInfoTask.ResultListener {
    final AudioItem val$item;
    final Audio604092 this$0;

    Audio604092$16(Audio604092 audio604092, AudioItem audioItem) {
        this.this$0 = audio604092;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCause) {
        // Only causes -3 and -1 store the message in lastBadHtml; other causes are dropped.
        if (errorCause == -3 || errorCause == -1) {
            this.this$0.lastBadHtml = errorMessage;
        }
    }
}
