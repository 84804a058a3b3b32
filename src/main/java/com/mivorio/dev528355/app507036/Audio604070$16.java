package com.mivorio.dev528355.app507036;

final class Audio604070$16 implements StreamInfoTask.ResultListener {
   final Audio604070 activity;
   final AudioItem item;
   
   Audio604070$16(Audio604070 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo) {
      this.activity.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML on the activity. Other errors are ignored.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
