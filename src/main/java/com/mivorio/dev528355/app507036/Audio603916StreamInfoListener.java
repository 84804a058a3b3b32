/*
 * Adapter between StreamInfoTask and the activity for one item. onResult forwards the result with
 * that item to showTrackInfo, and onError records the URL in lastBadHtml for two specific codes.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes metadata fetched for the captured item back to the activity.
 */
final class Audio603916StreamInfoListener implements StreamInfoTask.ResultListener
{
    final                           Audio603916 activity;
    final                           AudioItem item;

    @Override
    public final void onResult(TrackInfo2 metadata)
            {
                // The item is the one captured at construction, so each result stays paired with
                // the item it was requested for.
                activity.showTrackInfo(item, metadata);
            }

    @Override
    public final void onError(String url, int code)
            {
                // Only codes -3 and -1 keep their message. All other codes are dropped.
                if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
                    activity.lastBadHtml = url;
            }

    Audio603916StreamInfoListener(Audio603916 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
