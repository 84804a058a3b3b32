package com.mivorio.dev528355.app507036;

final class Audio604074$16 implements StreamInfoTask.ResultListener {
    final Audio604074 audio;
    final AudioItem item;

    Audio604074$16 (Audio604074 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackResult) {
        this.audio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String s, int error) {
        // Only error codes -3 and -1 keep the text passed with the error in lastBadHtml. Other
        // codes are ignored.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = s;
        }
    }
}
