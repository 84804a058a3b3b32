package com.mivorio.dev528355.app507036;

/**
 * Forwards stream info to Audio603937 through showTrackInfo.
 */
final class Audio603937$16 implements StreamInfoTask.ResultListener {
    final Audio603937 audio;
    final AudioItem item;

    Audio603937$16(Audio603937 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorMsg, int reasonCode) {
        // Codes -1 and -3 store the message in lastBadHtml. Code -2 and any other code leave
        // the previous value untouched.
        switch (reasonCode) {
            case -1 :
            audio.lastBadHtml = errorMsg;
            return;

            case -2 :
            default:
            return;

            case -3 :
            audio.lastBadHtml = errorMsg;
            return;
        }
    }
}
