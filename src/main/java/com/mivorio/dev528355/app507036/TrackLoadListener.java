/*
 * Passes a StreamInfoTask result to outer.onTrackInfoLoaded together with its item. Errors reach
 * outer only through lastBadHtml, and only for two codes; all other codes are ignored.
 */
package com.mivorio.dev528355.app507036;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio603815 outer;
    final AudioItem item;

    TrackLoadListener(Audio603815 audio603815, AudioItem item) {
        this.outer = audio603815;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        outer.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // keep the response text for these error codes
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
