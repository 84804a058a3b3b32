package com.mivorio.dev528355.app507036;

final class TrackInfoDownloadListener implements Downloader.DownloadListener2 {
   final Audio604021 owner;
   final AudioItem item;

   TrackInfoDownloadListener(Audio604021 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      Audio604021.access$3100(this.owner, this.item, result);
   }

   @Override
   public final void onStatus(String text, int code) {
      // Only codes -3 and -1 keep the status text on the owner; other codes are ignored.
      if(code == -3 || code == -1) {
         this.owner.lastTrackInfoHtml = text;
      }

   }
}
