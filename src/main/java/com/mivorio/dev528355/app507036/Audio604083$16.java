package com.mivorio.dev528355.app507036;

/**
 * Passes stream metadata for one item back to the activity.
 */
final class Audio604083$16 implements StreamInfoTask.ResultListener {
	Audio604083$16(Audio604083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
		if (code == -3 || code == -1) {
			// Keep the message for these error codes
			outer.lastBadHtml = message;
		}
	}
	private final Audio604083 outer;
	/** Reference to the Activity and AudioItem so callback can refer back to classes */
	private final AudioItem item;
}
