package com.mivorio.dev528355.app507036;

/**
 * Passes lookup results for this item to the activity. Any other response code leaves the previous
 * lastHtml in place.
 */
final class Audio604035$16 implements StreamInfoTask.ResultListener {
    final Audio604035 activity;
    final AudioItem item;

    Audio604035$16(Audio604035 audio604035, AudioItem audioitem) {
        activity = audio604035;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 poTrackResult) {
        activity.showTrackInfo(item, poTrackResult);
    }

    @Override
    public final void onError(String html, int httpResponse) {
        // only keep the HTML for these two response codes
        if (httpResponse == -3 || httpResponse == -1)
            activity.lastHtml = html;
    }
}
