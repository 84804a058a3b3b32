/*
 * StreamInfoTask listener bound to one Audio603921 and one item. Results go to showTrackInfo with
 * that item, and for two error codes the failing URL is stored in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603921TrackResultCallback implements StreamInfoTask.ResultListener {
    final Audio603921 activity;
    final AudioItem item;

    Audio603921TrackResultCallback(Audio603921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult) {
        // The result is passed on together with the item it was requested for.
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these error codes keep their message for the activity.
        if (errorCode == StreamInfoTask.ERROR_NO_STATUS || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
            // A later matching error overwrites the stored URL, and other codes leave it as it
            // was.
            activity.lastBadHtml = url;
        }
    }
}
