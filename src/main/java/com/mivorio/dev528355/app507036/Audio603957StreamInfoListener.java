/*
 * Connects a StreamInfoTask to Audio603957 for one AudioItem. Results go to showTrackInfo with the
 * captured item, and only two error codes write the url argument into lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603957StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio603957 activity;

    Audio603957StreamInfoListener(Audio603957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        // The item is the one captured at construction, so the result stays paired with the track
        // that was requested.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 store the message in lastBadHtml; any other error is dropped here.
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
            this.activity.lastBadHtml = url;
        }
    }
}
