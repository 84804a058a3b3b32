package com.mivorio.dev528355.app507036;

final class Audio604054$16
	implements StreamInfoTask.ResultListener
{

	@Override
	public final void onResult(TrackInfo2 trackresult)
	{
		activity.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only message codes -3 and -1 update the status text; all others are dropped.
		if (i == -3 || i == -1)
			activity.lastBadHtml = s;
	}

	Audio604054$16(Audio604054 audio604054, AudioItem audioitem)
	{
		activity = audio604054;
		item = audioitem;
	}

	final Audio604054 activity;
	final AudioItem item;
}
