/*
 * Builds Audio604070's track-info dialog from an AudioItem alone when no lookup data exists. run
 * resets the fields, takes title and description from the item, refreshes the labels and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604070FallbackTrackInfoRunnable implements Runnable {
   final Audio604070 activity;
   final AudioItem item;
   
   Audio604070FallbackTrackInfoRunnable(Audio604070 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // This is the same display path as the track info listener but without lookup data, so
      // artist, album, year and shoutcast are always blank.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      // Called before the fields below are assigned. Audio604070FileTrackInfoListener calls it
      // only after trackInfoShowing is true.
      this.activity.prepareTrackInfoDialog();
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.updateTrackLabels();
      this.activity.trackInfoShowing = true;
      this.activity.showDialog(2);
   }
}
