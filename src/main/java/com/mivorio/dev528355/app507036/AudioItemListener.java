package com.mivorio.dev528355.app507036;

/**
 * Bridges a StreamInfoTask result for one item to the activity, which displays the track info.
 */
final class AudioItemListener implements StreamInfoTask.ResultListener {
    final Audio604107 activity;
    final AudioItem item;

    AudioItemListener(Audio604107 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackResult) {
        activity.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int errorNum) {
        // Only error codes -3 and -1 keep the returned HTML on the activity; every other error is
        // ignored.
        if (errorNum == -3 || errorNum == -1) {
            activity.lastBadHtml = html;
        }
    }
}
