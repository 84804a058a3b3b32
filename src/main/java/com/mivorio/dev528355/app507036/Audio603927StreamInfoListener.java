/*
 * Receives the outcome of a StreamInfoTask for one item. A result goes straight to the activity's
 * showTrackInfo together with that item. An error only records the task's string in lastBadHtml,
 * and only for the ERROR_NO_STATUS and ERROR_UNREACHABLE codes.
 */
package com.mivorio.dev528355.app507036;

final class Audio603927StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio603927 activity;
	final AudioItem item;

	Audio603927StreamInfoListener(Audio603927 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackResult) {
		this.activity.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the HTML. Other error codes leave lastBadHtml unchanged.
		if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE))
			this.activity.lastBadHtml = url;
	}
}
