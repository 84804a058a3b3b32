/*
 * Receives StreamInfoTask callbacks for one AudioItem on an Audio603814 activity. Results are
 * forwarded to onTrackInfoReady, and the url from two named error codes is kept in lastErrorHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603814StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio603814 outer;
    final AudioItem item;
    
    Audio603814StreamInfoListener(final Audio603814 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        // The captured item and the result go to the activity together in a single call.
        this.outer.onTrackInfoReady(this.item, trackInfo2);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 store the error HTML on the activity. All other codes are
        // ignored.
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
            this.outer.lastErrorHtml = url;
        }
    }
}
