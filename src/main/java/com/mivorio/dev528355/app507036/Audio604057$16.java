package com.mivorio.dev528355.app507036;

final class Audio604057$16 implements StreamInfoTask.ResultListener {

    Audio604057$16
            (Audio604057 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errMsg, int code) {
        // Only codes -3 and -1 keep errMsg in lastBadHtml. Any other failure code is dropped.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = errMsg;
        }
    }

    final Audio604057 audio;
    final AudioItem item;

}
