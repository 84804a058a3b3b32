/*
 * Receives the outcome of a StreamInfoTask for one AudioItem: a result goes to owner.showTrackInfo
 * along with the item, and for error codes -3 and -1 the message is stored in owner.lastBadHtml,
 * while other errors are ignored.
 */
package com.mivorio.dev528355.app507036;

final class DownloadResultListener implements StreamInfoTask.ResultListener {
    final Audio604065 owner;
    final AudioItem item;

    DownloadResultListener (Audio604065 owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String message, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
            // currently we only care about the error string in these error cases
            owner.lastBadHtml = message;
        }
    }
}
