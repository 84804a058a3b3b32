/*
 * Bridges a StreamInfoTask lookup back to an Audio604005 activity. A result goes to showTrackInfo
 * together with the captured item, and only two named error codes store the url argument in
 * lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

/**
 * Receives the stream info lookup result for item on behalf of the activity.
 */
final class Audio604005StreamInfoListener implements
StreamInfoTask.ResultListener {

	final Audio604005 activity;
	final AudioItem item;

	Audio604005StreamInfoListener(Audio604005 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		activity.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the URL. Other codes are ignored.
		if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
			activity.lastBadHtml = url;
		}
	}
}
