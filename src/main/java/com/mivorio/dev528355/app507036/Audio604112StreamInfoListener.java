/*
 * Stream-info callback for Audio604112 that forwards a result with its captured item to
 * showTrackInfo and keeps the URL of certain errors.
 */
package com.mivorio.dev528355.app507036;

final class Audio604112StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio604112 activity;
    final AudioItem item;

    Audio604112StreamInfoListener(Audio604112 audio604112, AudioItem audioItem) {
        this.activity = audio604112;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL; all other error codes are ignored.
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
            // On this activity the URL goes into lastStatusHtml; each matching error replaces the
            // earlier value.
            this.activity.lastStatusHtml = url;
        }
    }
}
