/*
 * Per-item listener for a StreamInfoTask run from Audio603930. A result is passed with the item to
 * showTrackInfo. An error with ERROR_NO_STATUS or ERROR_UNREACHABLE stores the reported string in
 * lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603930StreamInfoListener implements StreamInfoTask.ResultListener {
    private final Audio603930 activity;
    final AudioItem item;

    Audio603930StreamInfoListener(Audio603930 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
        if (errorCode == StreamInfoTask.ERROR_NO_STATUS || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
            this.activity.lastBadHtml = url;
        }
    }
}
