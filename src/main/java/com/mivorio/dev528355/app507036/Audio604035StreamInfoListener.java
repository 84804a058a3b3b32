/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem of an Audio604035. A result
 * goes to showTrackInfo together with the item, and an error records the URL only for
 * ERROR_NO_STATUS or ERROR_UNREACHABLE.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes lookup results for this item to the activity. Any other response code leaves the previous
 * lastHtml in place.
 */
final class Audio604035StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio604035 activity;
    final AudioItem item;

    Audio604035StreamInfoListener(Audio604035 audio604035, AudioItem audioitem) {
        activity = audio604035;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // only keep the URL for these two response codes
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
            activity.lastHtml = url;
    }
}
