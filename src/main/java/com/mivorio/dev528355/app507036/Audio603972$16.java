package com.mivorio.dev528355.app507036;

final class Audio603972$16
implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio603972 outer;

    Audio603972$16( Audio603972 audio603972, AudioItem audioItem) {
        this.outer = audio603972;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackResult) {
        // Hands the result and its item to the outer activity.
        this.outer.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 replace lastBadHtml; all other codes are ignored.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = string;
        }
    }
}
