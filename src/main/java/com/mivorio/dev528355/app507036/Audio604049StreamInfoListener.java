/*
 * Carries the item through Audio604049's stream lookup so presentTrackInfo receives it together
 * with the result.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows the looked-up track info on success. On an error with code -3 or -1, it keeps the returned
 * text in lastBadHtml.
 */
final class Audio604049StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio604049 activity;
    final AudioItem item;

    Audio604049StreamInfoListener(Audio604049 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        this.activity.presentTrackInfo(this.item, result);
    }

    /**
     * The url string is stored as given, and each matching error replaces the previous value.
     */
    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes store the text; other errors are ignored here.
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
        {
            this.activity.lastBadHtml = url;
        }
    }
}
