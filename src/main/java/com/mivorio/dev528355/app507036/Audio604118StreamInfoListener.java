/*
 * Stream-info callback for Audio604118: a result goes with the captured item to showTrackInfo, and
 * an error can only update lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio604118StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio604118 activity;

	final AudioItem audioItem;

	Audio604118StreamInfoListener(Audio604118 mainactivity, AudioItem audioitem)
	{
		activity = mainactivity;
		audioItem = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo)
	{
		// No track fields are touched here; showTrackInfo does that work.
		activity.showTrackInfo(audioItem, trackinfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
		if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
			activity.lastBadHtml = url;
	}
}
