package com.mivorio.dev528355.app507036;

final class Audio604047$16 implements StreamInfoTask.ResultListener {
    final Audio604047 activity;
    final AudioItem item;

    Audio604047$16(Audio604047 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String feedUri, int code) {
        // Only codes -3 and -1 keep the feed URI on the activity; other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = feedUri;
        }
    }
}
