package com.mivorio.dev528355.app507036;

/**
 * Stream info listener bound to one item, so a late result is shown against the item that
 * requested it.
 */
final class Audio604079$16 implements StreamInfoTask.ResultListener {
    private final Audio604079 outer;
    private final AudioItem item;

    Audio604079$16(Audio604079 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

        @Override
        public void onResult(TrackInfo2 trackInfo) {
            outer.showTrackInfoDialog(item, trackInfo);
        }

        @Override
        public void onError(String message, int misPlaylistItem) {
            // Only result codes -3 and -1 keep the message.
            if ((misPlaylistItem == -3) || (misPlaylistItem == -1)) {
                outer.lastErrorHtml = message;
            }
        }
}
