package com.mivorio.dev528355.app507036;

/**
 * Forwards stream info to Audio603937 through access$3100.
 */
final class Audio603937$16 implements StreamInfoTask.ResultListener {
    final Audio603937 audio;
    final AudioItem item;

    Audio603937$16(Audio603937 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 trackInfo) {
        Audio603937.access$3100(audio, item, trackInfo);
    }

    @Override
    public final void onError(String errorMsg, int reasonCode) {
        // Codes -1 and -3 store the message in lastStreamError. Code -2 and any other code leave
        // the previous value untouched.
        switch (reasonCode) {
            case -1 :
            audio.lastStreamError = errorMsg;
            return;

            case -2 :
            default:
            return;

            case -3 :
            audio.lastStreamError = errorMsg;
            return;
        }
    }
}
