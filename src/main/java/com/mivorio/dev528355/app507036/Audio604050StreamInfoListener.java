/*
 * Carries one item through Audio604050's stream lookup so showStreamInfo gets the item with the
 * result.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes stream info results for one item back to the Audio604050 activity.
 */
final class Audio604050StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio604050 audio;

    Audio604050StreamInfoListener(final Audio604050 context, final AudioItem item) {
        this.audio = context;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 info) {
        // A null result is passed on unchecked.
        audio.showStreamInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int error) {
        // Only errors -3 and -1 keep their URL; every other code is ignored.
        switch (error) {
            case StreamInfoTask.ERROR_NO_STATUS:
            case StreamInfoTask.ERROR_UNREACHABLE: {
                // A matching code replaces lastErrorHtml with the url and drops any earlier value.
                audio.lastErrorHtml = url;
                break;
            }
        }
    }

}
