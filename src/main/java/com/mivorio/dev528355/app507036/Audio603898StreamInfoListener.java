/*
 * Per-item stream lookup callback for Audio603898: a result is passed to showTrackInfo with the
 * item captured at construction.
 */
package com.mivorio.dev528355.app507036;

final class Audio603898StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio603898 activity;
	final AudioItem item;

	Audio603898StreamInfoListener(Audio603898 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public void onResult(TrackInfo2 result)
    {
	    activity.showTrackInfo(item, result);
    }

	@Override
	public void onError(String url, int status)
	{
		// Only statuses -3 and -1 keep the message; any other error status is ignored.
		if (status == StreamInfoTask.ERROR_NO_STATUS || status == StreamInfoTask.ERROR_UNREACHABLE)
		{
			// lastBadHtml is a single field on the activity, so a later error replaces an earlier
			// one.
			activity.lastBadHtml = url;
		}

	}

}
