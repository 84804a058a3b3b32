/*
 * Created per item and given to a StreamInfoTask; results go to outer.showStreamInfo, while the
 * error string is stored as outer.lastBadUrl only for ERROR_NO_STATUS and ERROR_UNREACHABLE.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes download results for one item to the outer Audio603964.
 */
final class Audio603964StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio603964 outer;
	final AudioItem item;


		Audio603964StreamInfoListener(final Audio603964 outer, final AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}


	@Override
	public final void onResult(final TrackInfo2 result)
	{
		this.outer.showStreamInfo(this.item, result);
	}


	@Override
	public final void onError(final String url, final int status)
	{
		// Only statuses -3 and -1 record the URL as lastBadUrl. Other errors are ignored.
		if (status == StreamInfoTask.ERROR_NO_STATUS || status == StreamInfoTask.ERROR_UNREACHABLE)
		{
			// A later matching error replaces the earlier value.
			this.outer.lastBadUrl = url;
		}
	}
}
