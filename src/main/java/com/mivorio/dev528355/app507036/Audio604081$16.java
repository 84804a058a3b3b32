package com.mivorio.dev528355.app507036;

/**
 * Download listener for one audio item. It hands the result to the outer activity.
 */
final class Audio604081$16
	implements StreamInfoTask.ResultListener
{

	Audio604081$16(Audio604081 audio604081, AudioItem audioitem)
	{
		audio = audio604081;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackresult)
	{
		audio.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 update the status message; any other code is ignored.
		if(i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

	private final Audio604081 audio;
	private final AudioItem item;
}
