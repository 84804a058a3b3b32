/*
 * Stream-info callback for Audio604121 that passes results with the captured item to showTrackInfo
 * and keeps the URL of some errors.
 */
package com.mivorio.dev528355.app507036;

final class Audio604121StreamInfoListener implements StreamInfoTask.ResultListener { final AudioItem item; final Audio604121 activity;

	Audio604121StreamInfoListener(Audio604121 audio, AudioItem item) { this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only URLs for codes -3 and -1 are kept in lastBadHtml. Every other code is
		// ignored.
		if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
			// A later matching error overwrites the stored URL.
			this.activity.lastBadHtml = url;
		}
	}
}
