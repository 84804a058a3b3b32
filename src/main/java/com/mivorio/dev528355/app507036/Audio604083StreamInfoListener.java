/*
 * Each instance is tied to one item, so a stream info result, whenever it comes, is handed to
 * showTrackInfo for that item. ERROR_NO_STATUS and ERROR_UNREACHABLE failures record the URL in
 * lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes stream metadata for one item back to the activity.
 */
final class Audio604083StreamInfoListener implements StreamInfoTask.ResultListener {
	Audio604083StreamInfoListener(Audio604083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// The item given to the constructor goes with every result, rather than one looked up at
		// callback time.
		outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastBadHtml. Other errors are ignored.
		if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
			// Keep the URL for these error codes
			outer.lastBadHtml = url;
		}
	}
	private final Audio604083 outer;
	/** Reference to the Activity and AudioItem so callback can refer back to classes */
	private final AudioItem item;
}
