/*
 * Per-item StreamInfoTask callback for Audio603978. onResult calls owner.onTrackInfoLoaded with
 * the stored item, and onError may keep the error text on the owner.
 */
package com.mivorio.dev528355.app507036;

// Receives the track info lookup result for an item
final class Audio603978TrackResultListener implements StreamInfoTask.ResultListener {
    final Audio603978 owner;
    final AudioItem item;

    Audio603978TrackResultListener(Audio603978 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 info) {
        // The item passed on is the one captured at construction.
        owner.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String html, int msgID) {
        // Only codes -3 and -1 keep the returned HTML on the owner; all other codes are ignored.
        switch (msgID) {
            case StreamInfoTask.ERROR_NO_STATUS:
            case StreamInfoTask.ERROR_UNREACHABLE:
                // A later matching error overwrites the stored text.
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

}
