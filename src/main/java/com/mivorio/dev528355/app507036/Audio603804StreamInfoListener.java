/*
 * Listener bound to one AudioItem for a stream lookup: a result opens the track info dialog
 * through showTrackInfoDialog, and matching errors are kept in lastErrorHtml, where the other
 * screens use lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603804StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio603804 activity;
    final AudioItem item;
    
    Audio603804StreamInfoListener(final Audio603804 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Hands the fetched stream info on together with the item this listener was created for.
     */
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        // trackInfo2 is passed on unchecked, null included.
        this.activity.showTrackInfoDialog(this.item, trackInfo2);
    }
    
    /**
     * Only codes -3 and -1 keep the message in lastErrorHtml; any other code is dropped.
     */
    @Override
    public final void onError(final String url, final int code) {
        if (StreamInfoTask.ERROR_NO_STATUS == code || StreamInfoTask.ERROR_UNREACHABLE == code) {
            // Later matching errors overwrite it.
            this.activity.lastErrorHtml = url;
        }
    }
}
