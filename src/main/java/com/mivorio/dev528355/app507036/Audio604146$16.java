package com.mivorio.dev528355.app507036;

final class Audio604146$16 implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio604146 audio;

    Audio604146$16(Audio604146 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Every other error code is ignored here.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = message;
        }
    }

}
