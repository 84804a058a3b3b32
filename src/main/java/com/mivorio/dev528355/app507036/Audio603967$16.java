package com.mivorio.dev528355.app507036;

/**
 * Hands a finished download for bufferedItem back to outer.
 */
final class Audio603967$16 implements StreamInfoTask.ResultListener {
    final Audio603967 outer;
    final AudioItem bufferedItem;

    Audio603967$16(final Audio603967 outer, final AudioItem bufferedItem) {
        this.outer = outer;
        this.bufferedItem = bufferedItem;
    }

    @Override
    public final void onResult(final TrackInfo2 trackResult) {
        outer.showTrackInfo(this.bufferedItem, trackResult);
    }

    @Override
    public final void onError(final String lastUrl, final int httpErrorCode) {
        // Only these two codes record lastUrl. All other codes are ignored here.
        if (httpErrorCode == -3 || httpErrorCode == -1) {
            outer.lastBadHtml = lastUrl;
        }
    }
}
