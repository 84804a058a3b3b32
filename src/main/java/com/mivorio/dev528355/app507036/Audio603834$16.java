package com.mivorio.dev528355.app507036;

/**
 * Forwards a resolved stream result for the captured item back to the activity.
 */
final class Audio603834$16 implements StreamInfoTask.ResultListener {
	final Audio603834 this$0;
	final AudioItem val$item;
	
	Audio603834$16(Audio603834 audioactivity, AudioItem audioitem)
	{
		this$0 = audioactivity;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackresult)
	{
		this$0.showTrackInfo(val$item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
