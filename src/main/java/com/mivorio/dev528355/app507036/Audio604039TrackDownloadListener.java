/*
 * Lookup listener for one AudioItem of Audio604039. A result goes to showTrackInfo with the bound
 * item, and an error stores the URL in lastBadHtml only for ERROR_NO_STATUS or ERROR_UNREACHABLE.
 */
package com.mivorio.dev528355.app507036;

final class Audio604039TrackDownloadListener implements StreamInfoTask.ResultListener {
    final Audio604039 outer;
    final AudioItem item;

    Audio604039TrackDownloadListener(Audio604039 audio604039, AudioItem audioItem) {
        outer = audio604039;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult) {
        // The item is the one captured at construction.
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only status codes -3 and -1 store the message. All other codes are ignored.
        if (code != StreamInfoTask.ERROR_NO_STATUS && code != StreamInfoTask.ERROR_UNREACHABLE)
            return;
        else {
            outer.lastBadHtml = url;
            return;
        }
    }
}
