/*
 * Relays StreamInfoTask callbacks for one AudioItem on Audio603956. Results go to
 * showTrackInfoDialog, and only two error codes change the activity.
 */
package com.mivorio.dev528355.app507036;

final class Audio603956StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio603956 audio;
    final AudioItem item;

    Audio603956StreamInfoListener(Audio603956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // Passes along the item captured when this listener was created, not whatever item is
        // current later.
        this.audio.showTrackInfoDialog(this.item, trackInfo2);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the message in lastError; every other code is ignored.
        switch (code) {
            default:
                break;
            case StreamInfoTask.ERROR_NO_STATUS:
            case StreamInfoTask.ERROR_UNREACHABLE: {
                // The stored value is the url argument, written to lastErrorHtml, and it
                // overwrites any earlier one.
                this.audio.lastErrorHtml = url;
                break;
            }
        }
    }
}
