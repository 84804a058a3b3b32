/*
 * Stream lookup callback for Audio604017. A result goes to showTrackInfo with the captured track,
 * and for two named error codes the url argument is stored in the owner's lastTrackInfoHtml, a
 * different field from the lastBadHtml the other screens write.
 */
package com.mivorio.dev528355.app507036;

final class Audio604017StreamInfoListener implements StreamInfoTask.ResultListener
{
	Audio604017StreamInfoListener(Audio604017 owner, AudioItem track)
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
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the URL on the owner. Other codes are ignored.
		if ((errorCode == StreamInfoTask.ERROR_NO_STATUS) || (errorCode == StreamInfoTask.ERROR_UNREACHABLE))
		{
			owner.lastTrackInfoHtml = url;
		}
	}
}
