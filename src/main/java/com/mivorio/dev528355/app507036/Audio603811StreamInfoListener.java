/*
 * Connects a StreamInfoTask back to one Audio603811 activity. A result is handed to showTrackInfo
 * together with the captured item, and two named error codes store the reported url on the
 * activity.
 */
package com.mivorio.dev528355.app507036;

final class Audio603811StreamInfoListener implements StreamInfoTask.ResultListener {
	final com.mivorio.dev528355.app507036.Audio603811 activity;

	final com.mivorio.dev528355.app507036.AudioItem item;
	Audio603811StreamInfoListener(com.mivorio.dev528355.app507036.Audio603811 activity, com.mivorio.dev528355.app507036.AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfoResult) {
		// The item passed along is the one captured when this listener was constructed.
		this.activity.showTrackInfo(this.item, trackInfoResult);
	}

	@Override
	public final void onError(String trackInfoUrl, int status) {
		// Only statuses -3 and -1 record the URL in lastHtml; every other status leaves it
		// unchanged.
		if (status == StreamInfoTask.ERROR_NO_STATUS || status == StreamInfoTask.ERROR_UNREACHABLE) {
			this.activity.lastHtml = trackInfoUrl;
		}
	}
}
