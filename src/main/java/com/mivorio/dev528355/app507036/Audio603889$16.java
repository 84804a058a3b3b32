package com.mivorio.dev528355.app507036;

/**
 * Forwards download results for one audio item to the activity, and records some error messages on
 * it.
 */
final class Audio603889$16 implements StreamInfoTask.ResultListener {
    final Audio603889                       this$0;
    final AudioItem                         val$item;

    Audio603889$16(final Audio603889 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }

    @Override
    public final void onError(final String error, final int httpStatus) {
        // Only the codes -3 and -1 keep the error message.
        if (httpStatus == -3 || httpStatus == -1) {
            // Any other status code leaves lastBadHtml unchanged.
            this.this$0.lastBadHtml = error;
        }
    }
}
