/*
 * Connects a StreamInfoTask to Audio604073 for a single AudioItem. Results are forwarded with that
 * item, and qualifying errors store their URL.
 */
package com.mivorio.dev528355.app507036;

/**
 * Download listener for one item; a successful result is handed to Audio604073 together with that
 * item.
 */
final class Audio604073StreamInfoListener implements StreamInfoTask.ResultListener {
   final Audio604073 audio;
   final AudioItem item;

   Audio604073StreamInfoListener(Audio604073 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only error codes -3 and -1 keep the URL; other codes are ignored.
      if(errorCode == StreamInfoTask.ERROR_NO_STATUS || errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
         // A later qualifying error replaces any earlier value, so lastBadHtml holds only the most
         // recent URL.
         this.audio.lastBadHtml = url;
      }

   }
}
