package com.mivorio.dev528355.app507036;

final class Audio603957$16 implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio603957 activity;

    Audio603957$16(Audio603957 audio2, AudioItem audio) {
        this.activity = audio2;
        this.item = audio;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String errorMessage, int resID) {
        // Only resID -1 and -3 store the message in lastBadHtml; any other error is dropped here.
        if (resID == -3 || resID == -1) {
            this.activity.lastBadHtml = errorMessage;
        }
    }
}
