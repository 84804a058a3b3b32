/*
 * Bridges StreamInfoTask results for one item back to Audio603923, pairing each result with the
 * item captured at construction.
 */
package com.mivorio.dev528355.app507036;

/**
 * Bound to one activity and item. Results go to showTrackInfo, and only error codes -3 and -1
 * are kept.
 */
final class Audio603923StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio603923 activity;

    final AudioItem item;

    Audio603923StreamInfoListener (Audio603923 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Remember the response for these error codes.
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
        {
            // This overwrites any earlier value, so lastBadHtml holds the URL of the latest
            // matching error only.
            activity.lastBadHtml = url;
        }
    }
}
