/*
 * Receives the outcome of one item's stream info lookup. A result goes to showTrackInfoDialog
 * together with the item captured at construction, and an ERROR_NO_STATUS or ERROR_UNREACHABLE
 * error stores the failing URL in lastErrorHtml.
 */
package com.mivorio.dev528355.app507036;

/**
 * Stream info listener bound to one item, so a late result is shown against the item that
 * requested it.
 */
final class Audio604079StreamInfoListener implements StreamInfoTask.ResultListener {
    private final Audio604079 outer;
    private final AudioItem item;

    Audio604079StreamInfoListener(Audio604079 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

        @Override
        public void onResult(TrackInfo2 trackInfo) {
            outer.showTrackInfoDialog(item, trackInfo);
        }

        @Override
        public void onError(String url, int code) {
            // Only result codes -3 and -1 keep the URL.
            if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE)) {
                // Overwrites any URL kept earlier, so only the latest such failure is held.
                outer.lastErrorHtml = url;
            }
        }
}
