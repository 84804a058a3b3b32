/*
 * Per-item result listener for an Audio603885 screen. A result is passed to showTrackInfo together
 * with the item given at construction, and only the matching error codes store the url in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes Downloader results for one item on to its owner.
 */
final class Audio603885TrackResultListener implements StreamInfoTask.ResultListener {

	final Audio603885 owner;
	final AudioItem item;
	
	Audio603885TrackResultListener(Audio603885 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 ti) {
		// The item comes from the constructor, not from the result.
		owner.showTrackInfo(this.item, ti);
	}

	@Override
	public final void onError(String url, int result) {
		switch (result) {
			// Only result codes -3 and -1 keep the response in lastBadHtml; all other codes are
			// ignored.
			case StreamInfoTask.ERROR_NO_STATUS:
			case StreamInfoTask.ERROR_UNREACHABLE:
				// Keep the response for these result codes.
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
