/*
 * Callback for a StreamInfoTask request made for one AudioItem of an Audio604095, passing results
 * to the activity together with that item.
 */
package com.mivorio.dev528355.app507036;

	/**
	 * Forwards track results to the activity. For error ids -3 and -1 it keeps the URL in
	 * lastBadHtml and ignores the others.
	 */
	final class Audio604095StreamInfoListener implements StreamInfoTask.ResultListener
	{
		final Audio604095 outer;
		final AudioItem item;

	    Audio604095StreamInfoListener(Audio604095 activity, AudioItem audioItem)
	    {
	    	this.outer = activity;
	    	this.item = audioItem;
	    }

		@Override
		public final void onResult(TrackInfo2 result)
		{
			this.outer.showTrackInfo(this.item, result);
			return;
		}

		@Override
		public final void onError(String url, int errorId)
		{            
			// Any other error id returns without changing lastBadHtml, so it keeps the value from
			// an earlier error.
			if ((errorId == StreamInfoTask.ERROR_NO_STATUS) || (errorId == StreamInfoTask.ERROR_UNREACHABLE))            
				this.outer.lastBadHtml = url;

			return;
		}
	}
