package com.mivorio.dev528355.app507036;

/**
 * Forwards download outcomes for the item captured at construction to its owner.
 */
final class Audio604076$16 implements StreamInfoTask.ResultListener {

	final Audio604076 owner;
	
	final AudioItem item;
	
	Audio604076$16(Audio604076 parent, AudioItem item)
	{
		this.owner = parent;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackResult)
	{
		owner.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String url, int errCode)
	{
		// Only result codes -3 and -1 keep the reported url.
		if (	errCode == -3 ||
				errCode == -1 )
		{ 
			// Other error codes are dropped without any effect on the owner.
			owner.lastBadHtml = url;
		}
	}

}
