/*
 * Connects one StreamInfoTask request to Audio603853. A result goes to showTrackInfo along with
 * the item captured at construction. An error only stores its url in lastBadHtml when the code is
 * ERROR_NO_STATUS or ERROR_UNREACHABLE.
 */
package com.mivorio.dev528355.app507036;

final class Audio603853TrackResultListener implements StreamInfoTask.ResultListener {
    final Audio603853 outer;
    final AudioItem item;
    Audio603853TrackResultListener(Audio603853 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }
    @Override
    public final void onResult(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String url, int resultCode) {
        boolean noStatusPage = (resultCode == StreamInfoTask.ERROR_NO_STATUS)
                || (resultCode == StreamInfoTask.ERROR_UNREACHABLE);
        // Any other code returns without a change, so lastBadHtml keeps the url from the latest
        // matching error.
        if (noStatusPage) {
            outer.lastBadHtml = url;
        }
    }
}
