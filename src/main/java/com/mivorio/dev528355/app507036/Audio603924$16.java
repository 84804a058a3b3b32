package com.mivorio.dev528355.app507036;

final class Audio603924$16 implements StreamInfoTask.ResultListener {
    final Audio603924 audio;
    final AudioItem item;

    Audio603924$16(Audio603924 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String step, int code) {
        // Only error codes -3 and -1 record the failing step. Any other code is dropped with no
        // feedback.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = step;
        }
    }
}
