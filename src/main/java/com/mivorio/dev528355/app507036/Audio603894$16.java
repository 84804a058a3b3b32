package com.mivorio.dev528355.app507036;

final class Audio603894$16 implements StreamInfoTask.ResultListener {

    final Audio603894 outer;
    final AudioItem item;

    Audio603894$16(Audio603894 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackResult) { outer.showTrackInfo(item, trackResult); }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 replace the stored status message. All other codes are ignored.
        if ((code == -3) || (code == -1)) {
            outer.lastBadHtml = message;
        }
    }
}
