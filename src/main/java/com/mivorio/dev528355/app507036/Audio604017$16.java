package com.mivorio.dev528355.app507036;

final class Audio604017$16 implements StreamInfoTask.ResultListener
{
	Audio604017$16(Audio604017 owner, AudioItem track)
	{
		this.track = track;
		this.owner = owner;
	}

	final AudioItem track;
	final Audio604017 owner;
	
	@Override
	public final void onResult(TrackInfo2 info)
	{
		owner.showTrackInfo(this.track, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned html on the owner. Other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			owner.lastTrackInfoHtml = html;
		}
	}
}
