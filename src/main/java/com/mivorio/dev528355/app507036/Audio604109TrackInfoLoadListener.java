/*
 * Stream-info callback for Audio604109 bound to one item: results go with that item to
 * showTrackInfo, while errors only update lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio604109TrackInfoLoadListener implements StreamInfoTask.ResultListener {
    Audio604109TrackInfoLoadListener(Audio604109 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
    
    final Audio604109 outer;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 result) {
   		outer.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String body, int errorCode) {
		// The body is kept only for error codes -3 and -1. Any other error is dropped.
		if (errorCode == -3 || errorCode == -1) {
			// Each matching error overwrites the previously stored body.
			outer.lastBadHtml = body;
			}
		}
}
