/*
 * Bridges StreamInfoTask to the owner for one item: a result goes to owner.showTrackInfo with that
 * item, and an error string is kept as owner.lastBadHtml only for ERROR_NO_STATUS or
 * ERROR_UNREACHABLE.
 */
package com.mivorio.dev528355.app507036;

final class Audio603959TrackResultListener implements StreamInfoTask.ResultListener {
    Audio603959TrackResultListener(Audio603959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int statusCode) {
        // Only codes -3 and -1 keep the error text as lastBadHtml. Other errors are dropped.
        if (statusCode == StreamInfoTask.ERROR_NO_STATUS || statusCode == StreamInfoTask.ERROR_UNREACHABLE)
            owner.lastBadHtml = error;
    }

    final Audio603959 owner;
    final AudioItem item;
}
