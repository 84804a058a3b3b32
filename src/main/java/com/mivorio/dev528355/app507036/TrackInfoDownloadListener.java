/*
 * Forwards a track-info task's result to the owner for display and keeps the error text for
 * certain error codes.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoDownloadListener implements StreamInfoTask.ResultListener {
   final Audio604021 owner;
   final AudioItem item;

   TrackInfoDownloadListener(Audio604021 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String text, int code) {
      // Only codes -3 and -1 store the text; other codes are ignored.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = text;
      }

   }
}
