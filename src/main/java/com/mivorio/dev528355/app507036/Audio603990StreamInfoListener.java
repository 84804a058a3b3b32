/*
 * Connects one StreamInfoTask lookup to an Audio603990 activity. Results go to showTrackInfoDialog
 * with the bound item. The two matching error codes store the URL in the activity's lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

// Hands the fetched track result to the activity and remembers the audio URL
// when the download reports error -3 or -1
  final class Audio603990StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio603990 me;
    final AudioItem ai;

    Audio603990StreamInfoListener(final Audio603990 me, final AudioItem ai) {
      this.me = me;
      this.ai = ai;
    }
    
    @Override
	public final void onResult(TrackInfo2 trackResult) {
      // This screen's activity method is showTrackInfoDialog; the result is passed along with the
      // stored item.
      me.showTrackInfoDialog(ai, trackResult);
    }
    
	@Override
	public final void onError(String audioUrl, int error) {
      // Only codes -3 and -1 are recorded. Any other error leaves lastErrorUrl as it was.
      if (error == StreamInfoTask.ERROR_NO_STATUS || error == StreamInfoTask.ERROR_UNREACHABLE) {
        // Each matching error overwrites lastBadHtml, so only the most recent such URL is kept.
        me.lastBadHtml = audioUrl;
      }
	}
  }
