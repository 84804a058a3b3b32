/*
 * Forwards the outcome of a StreamInfoTask for one AudioItem to Audio604068. A result goes to
 * showTrackInfo, and some errors record the reported URL.
 */
package com.mivorio.dev528355.app507036;

final class Audio604068StreamInfoListener implements StreamInfoTask.ResultListener {
    
	final Audio604068 activity;
	final AudioItem item;
	
	Audio604068StreamInfoListener(Audio604068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// Passes the item captured at construction, so the result is tied to the item whose task
		// finished.
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int type) {
		// Only error types -3 and -1 store the URL in lastBadHtml; other errors are
		// ignored.
		if ((type == StreamInfoTask.ERROR_NO_STATUS) || (type == StreamInfoTask.ERROR_UNREACHABLE)) {		
			activity.lastBadHtml = url;
		}
	}
}
