/*
 * Listener bound to one AudioItem for a stream lookup: a result goes to showTrackInfo with that
 * item, and matching errors are recorded on the activity.
 */
package com.mivorio.dev528355.app507036;

/**
 * Only error codes -3 and -1 store the text in lastBadHtml; any other code is ignored.
 */
final class Audio603808StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio603808 activity;
    final AudioItem item;
    
    Audio603808StreamInfoListener(final Audio603808 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int code) {
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
            // Stores the url argument; a later matching error overwrites it.
            this.activity.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackResult) {
        // Passed on unchecked, null included.
        this.activity.showTrackInfo(this.item, trackResult);
    }
}
