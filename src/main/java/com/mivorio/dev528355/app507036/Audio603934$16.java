package com.mivorio.dev528355.app507036;

final class Audio603934$16 implements StreamInfoTask.ResultListener {
    final Audio603934 activity;
    final AudioItem item;

    Audio603934$16(Audio603934 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String destFilePath, int status) {
        // Only status codes -3 and -1 record the path, and any other status leaves trackFilePath
        // unchanged.
        if (status == -3 || status == -1)
            this.activity.lastErrorHtml = destFilePath;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // All handling of the track info is left to the activity.
        this.activity.showTrackInfo(this.item, trackInfo2);
    }
}
