package com.mivorio.dev528355.app507036;

final class Audio603956$16 implements StreamInfoTask.ResultListener {
    final /* synthetic */ Audio603956 audio;
    final /* synthetic */ AudioItem val$item;

    Audio603956$16(Audio603956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // Passes along the item captured when this listener was created, not whatever item is
        // current later.
        this.audio.showTrackInfoDialog(this.val$item, trackInfo2);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message in lastError; every other code is ignored.
        switch (code) {
            default:
                break;
            case -3:
            case -1: {
                this.audio.lastErrorHtml = message;
                break;
            }
        }
    }
}
