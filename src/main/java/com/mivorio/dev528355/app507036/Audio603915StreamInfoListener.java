/*
 * Result listener bound to one activity and one item. Successful results go to the activity's
 * showTrackInfo with that item, and two specific error codes store the failing URL in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

/**
 * Download callbacks for a single AudioItem.
 */
final class Audio603915StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio603915 audio;
	final AudioItem item;
	
	Audio603915StreamInfoListener(Audio603915 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 keep the HTML. All others are ignored.
        if ((status == StreamInfoTask.ERROR_NO_STATUS) || (status == StreamInfoTask.ERROR_UNREACHABLE)) {
            // Each matching error overwrites the earlier value, so only the latest such URL is
            // kept.
            audio.lastBadHtml = url;
        }
    }

	@Override
    public final void onResult(TrackInfo2 result) {
        // The result and item are passed on to Audio603915.showTrackInfo.
        audio.showTrackInfo(item, result);
    }
}
