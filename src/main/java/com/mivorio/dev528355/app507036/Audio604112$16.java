package com.mivorio.dev528355.app507036;

final class Audio604112$16 implements StreamInfoTask.ResultListener {
    final Audio604112 activity;
    final AudioItem val$item;

    Audio604112$16(Audio604112 audio604112, AudioItem audioItem) {
        this.activity = audio604112;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String page, int code) {
        // Only codes -3 and -1 keep the page text; all other error codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastStatusHtml = page;
        }
    }
}
