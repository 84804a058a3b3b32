/*
 * StreamInfoTask callback for one Audio604097 item: a result goes to showTrackInfo with that item,
 * and some errors keep their text in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio604097TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final private Audio604097 activity;
	final private AudioItem item;

	Audio604097TrackInfoResultListener(final Audio604097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo2) {
		// No dialog is touched here; showTrackInfo handles the result.
		activity.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the activity. Other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
