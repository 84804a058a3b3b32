/*
 * Relays a StreamInfoTask outcome for one AudioItem to Audio604070. A result is shown through
 * showTrackInfo, and two error codes store the reported URL.
 */
package com.mivorio.dev528355.app507036;

final class Audio604070StreamInfoListener implements StreamInfoTask.ResultListener {
   final Audio604070 activity;
   final AudioItem item;
   
   Audio604070StreamInfoListener(Audio604070 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo) {
      // The captured item goes with the result, so the dialog describes the item whose task
      // finished.
      this.activity.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the URL on the activity. Other errors are ignored.
      if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
         // Each qualifying error overwrites lastBadHtml, so only the latest URL is kept.
         this.activity.lastBadHtml = url;
      }

   }
}
