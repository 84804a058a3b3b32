/*
 * Receives a StreamInfoTask outcome for one item on Audio603934. onResult passes the item and
 * result to showTrackInfo. onError stores the reported string in lastErrorHtml for ERROR_NO_STATUS
 * or ERROR_UNREACHABLE and ignores every other status.
 */
package com.mivorio.dev528355.app507036;

final class Audio603934StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio603934 activity;
    final AudioItem item;

    Audio603934StreamInfoListener(Audio603934 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int status) {
        // Only status codes -3 and -1 record the path, and any other status leaves trackFilePath
        // unchanged.
        if (status == StreamInfoTask.ERROR_NO_STATUS || status == StreamInfoTask.ERROR_UNREACHABLE)
            this.activity.lastErrorHtml = url;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // All handling of the track info is left to the activity.
        this.activity.showTrackInfo(this.item, trackInfo2);
    }
}
