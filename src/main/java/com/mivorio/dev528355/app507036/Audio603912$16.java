package com.mivorio.dev528355.app507036;

/**
 * Download callback bound to a single AudioItem, and every result is passed on with that item.
 */
final class Audio603912$16 implements StreamInfoTask.ResultListener {
    final Audio603912 audio;
    final AudioItem item;

    Audio603912$16(Audio603912 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String msg, int result) {
        // Only codes -3 and -1 store the message, and all other codes are ignored.
        if (result == -3 || result == -1) {
            this.audio.lastBadHtml = msg;
        }
    }
}
