/*
 * Passes a stream-info result for one AudioItem to the activity's showTrackInfo. On failure it
 * stores the reported text in the activity for some error types and does nothing for the others.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio603823 activity;
	final AudioItem item;
	
	TrackInfoResultListener(Audio603823 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String lastBadHtml, int errorType) {
		// only error types -3 and -1 keep the reported text
		if (errorType == -3 || errorType == -1) {
			activity.lastBadHtml = lastBadHtml;
		}
	}
}
