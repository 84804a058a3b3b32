/*
 * Per-item result listener for an Audio603892 screen. A result goes to showTrackInfo together with
 * the item given at construction, and only the matching error codes record the url in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603892StreamInfoListener implements StreamInfoTask.ResultListener {

	final private AudioItem item;
	final private Audio603892 owner;
	
	Audio603892StreamInfoListener(Audio603892 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
		
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		// The stored item is passed with the result, so overlapping requests stay matched to their
		// own items.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other error codes are ignored.
		if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE)) {
			owner.lastBadHtml = url;
		}
	}
	
}
