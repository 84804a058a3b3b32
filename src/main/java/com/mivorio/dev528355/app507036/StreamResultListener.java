/*
 * Sends a StreamInfoTask's results to an Audio604127 owner: track info is shown for the stored
 * AudioItem, and certain errors record the message.
 */
package com.mivorio.dev528355.app507036;

final class StreamResultListener implements StreamInfoTask.ResultListener {
    final Audio604127 owner;
    final AudioItem item;

    StreamResultListener(Audio604127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message in owner.lastBadHtml; all other codes are
        // ignored.
        switch ( code ) {
            case -1:
            case -3:
                owner.lastBadHtml = message;
                break;
        }
    }
}
