/*
 * Relays stream-info callbacks for one captured AudioItem to the Audio603829 activity. A result
 * goes to showTrackInfo with that item; an error may store its url argument in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603829StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio603829 outer;
    final AudioItem item;

    Audio603829StreamInfoListener(Audio603829 activity, AudioItem item) {
	outer = activity;
	this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackinfo) {
	// The captured item goes along with the result, so the details belong to the item this
	// listener was made for.
	outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String url, int error) {
	// Only error codes -3 and -1 keep the returned text; all other codes are ignored.
	if (error == StreamInfoTask.ERROR_NO_STATUS || error == StreamInfoTask.ERROR_UNREACHABLE) {
	    outer.lastBadHtml = url;
	}
    }
}
