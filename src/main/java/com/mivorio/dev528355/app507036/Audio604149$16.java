package com.mivorio.dev528355.app507036;

final class Audio604149$16 implements StreamInfoTask.ResultListener {
    final Audio604149 audio;
    final AudioItem item;

    Audio604149$16(Audio604149 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String extra, int errorCode) {
        // Only codes -3 and -1 record the message. Other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = extra;
        }
    }
}
