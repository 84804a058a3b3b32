package com.mivorio.dev528355.app507036;

final class Audio604118$16 implements StreamInfoTask.ResultListener
{
	final Audio604118 this$0;

	final AudioItem val$audioItem;

	Audio604118$16(Audio604118 mainactivity, AudioItem audioitem)
	{
		this$0 = mainactivity;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo)
	{
		this$0.showTrackInfo(val$audioItem, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
