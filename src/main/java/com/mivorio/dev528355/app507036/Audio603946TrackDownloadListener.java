/*
 * Receives StreamInfoTask callbacks for one AudioItem on Audio603946. It forwards results to
 * showTrackInfo and filters errors by code before anything reaches lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes results to the owner. Keeps the HTML from an error only for some status codes.
 */
final class Audio603946TrackDownloadListener implements StreamInfoTask.ResultListener {
	final Audio603946 owner;
	final AudioItem item;
	
	Audio603946TrackDownloadListener(final Audio603946 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 result) {
		// The item is the one captured at construction, so the result is paired with the track
		// that was requested.
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String html, final int statusCode) {
		// Only codes -3 and -1 store the HTML. All other codes are ignored.
		switch (statusCode) {
		case StreamInfoTask.ERROR_NO_STATUS:
		case StreamInfoTask.ERROR_UNREACHABLE:
			owner.lastBadHtml = html;
			break;
		}
	}
	
}
