/*
 * Relays stream-info callbacks for one captured AudioItem to the Audio603851 activity. Results go
 * to showTrackInfo; errors may store the url argument in lastBad7Html.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes download callbacks for one item back to the outer object.
 */
final class Audio603851StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio603851 outer;
	final AudioItem item;
	
	Audio603851StreamInfoListener(Audio603851 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackresult) {
		// The captured item is passed, so each result is shown against the item it was requested
		// for.
		outer.showTrackInfo(item, trackresult);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only response codes -3 and -1 are kept, and each one overwrites the previous text.
		if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
			outer.lastBad7Html = url;
	}
}
