/*
 * StreamInfoTask callback for one item of an Audio604102: results go to showTrackInfo, and errors
 * may leave text in lastBadHtml; nothing else on the activity is touched.
 */
package com.mivorio.dev528355.app507036;

final class Audio604102StreamInfoListener implements StreamInfoTask.ResultListener {

    /**
     * Both fields are set once in the constructor and read by each callback.
     */
    final Audio604102 activity;
    final AudioItem item;

    Audio604102StreamInfoListener(Audio604102 audio604102, AudioItem audioitem) {
        activity = audio604102;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult) {
        // Forwards the result together with the item captured when this listener was created.
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
            activity.lastBadHtml = url;
        }
    }
}
