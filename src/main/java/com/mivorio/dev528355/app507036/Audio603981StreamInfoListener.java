/*
 * Result listener for a StreamInfoTask lookup on one AudioItem. A result goes to the activity's
 * showTrackInfo together with that item. Matching errors store the URL in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603981StreamInfoListener
implements StreamInfoTask.ResultListener {
	final Audio603981 outer;
	final AudioItem item;

	Audio603981StreamInfoListener(Audio603981 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL as lastBadHtml; other errors are dropped.
		if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
			// Each matching error overwrites the field, so only the latest such URL is kept.
			outer.lastBadHtml = url;
		}
	}
}
