package com.mivorio.dev528355.app507036;

/**
 * Passes a loaded result to the activity for this audio item.
 */
final class Audio603953$16 implements StreamInfoTask.ResultListener {
    final Audio603953 activity;
    final AudioItem val$audioItem;

    Audio603953$16(Audio603953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        activity.showTrackInfo(this.val$audioItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Other errors are ignored.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = message;
        }
    }
}
