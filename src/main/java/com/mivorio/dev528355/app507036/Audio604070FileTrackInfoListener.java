/*
 * Turns a finished track lookup for one AudioItem into Audio604070's info dialog. onTrackInfo
 * writes artist, album and year from the result and title and description from the item. It then
 * refreshes the labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604070FileTrackInfoListener implements TrackInfoListener {
   final Audio604070 activity;
   final AudioItem item;
   
   Audio604070FileTrackInfoListener(Audio604070 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is dismissed and the finished lookup dropped before the info dialog is built.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.trackTitle = this.item.title;
      // A null result blanks artist, album and year rather than leaving them null.
      if(trackInfo != null) {
         this.activity.trackArtist = trackInfo.artist;
         this.activity.trackAlbum = trackInfo.album;
         this.activity.trackYear = trackInfo.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      // Blanked on every call, because the lookup result supplies no shoutcast value.
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.updateTrackLabels();
      // Set before prepareTrackInfoDialog and showDialog are called, so the flag is true when both
      // run.
      this.activity.trackInfoShowing = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
