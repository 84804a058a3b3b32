package com.mivorio.dev528355.app507036;

final class Audio603871$16
implements StreamInfoTask.ResultListener {
    final Audio603871 audio;
    final AudioItem item;

    Audio603871$16(Audio603871 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackResult) {
        this.audio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Other codes leave any earlier message in place.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = message;
        }
    }
}
