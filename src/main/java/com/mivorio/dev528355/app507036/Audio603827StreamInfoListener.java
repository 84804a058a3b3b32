/*
 * Forwards StreamInfoTask callbacks for one AudioItem to an Audio603827 activity. Results go to
 * showShoutcastInfo, and the url from two named error codes is stored in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

/** Listener to handle callback from StreamInfoTask */
final class Audio603827StreamInfoListener implements StreamInfoTask.ResultListener {
    /**
     * The activity and item are fixed at construction for the listener's lifetime.
     */
    final Audio603827 activity;
    final AudioItem item;

    Audio603827StreamInfoListener(Audio603827 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // The captured item is passed along so the result is applied to the item that was current
        // when the request started.
        this.activity.showShoutcastInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the returned html; all other errors are ignored.
        if (errorCode == StreamInfoTask.ERROR_NO_STATUS || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
        // A later matching error overwrites the previously stored url.
        this.activity.lastBadHtml = url;
        }
    }
}
