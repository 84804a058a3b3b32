/*
 * Passes a stream lookup result to the owner for display; on error it keeps the returned HTML only
 * for error codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev528355.app507036;

final class TrackLoadCallback implements StreamInfoTask.ResultListener {
    final Audio604090 owner;
    final AudioItem item;

    TrackLoadCallback(Audio604090 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int errCode) {
        if ((errCode == -3) || (errCode == -1)) {
            owner.lastBadHtml = html;
        }
    }

}
