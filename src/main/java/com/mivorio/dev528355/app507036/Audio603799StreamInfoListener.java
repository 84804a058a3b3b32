/*
 * Listener bound to one AudioItem for a stream lookup; a result goes on to the activity with that
 * item, and certain errors are recorded.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes the track lookup result for item to the track info dialog.
 */
final class Audio603799StreamInfoListener implements StreamInfoTask.ResultListener
{

    Audio603799StreamInfoListener(Audio603799 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
	public final void onResult(TrackInfo2 trackresult)
    {
        // trackresult is passed on unchecked, null included.
        outer.showTrackInfoDialog(item, trackresult);
    }

    @Override
	public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep their message in lastBadHtml. Other errors are dropped.
        if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
        {
            // Stores the url argument; a later matching error overwrites it.
            outer.lastBadHtml = url;
        }
    }

    final Audio603799 outer;
    final AudioItem item;
}
