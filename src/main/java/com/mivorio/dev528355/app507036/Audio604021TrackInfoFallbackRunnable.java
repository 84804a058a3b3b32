/*
 * Fallback for Audio604021 track info. run removes dialog 3, resets and prepares the dialog, fills
 * the owner's track fields from the captured item, refreshes the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows the same fields as a null info would: title and description from the item, and the rest
 * blank.
 */
final class Audio604021TrackInfoFallbackRunnable implements Runnable {
   final Audio604021 owner;
   final AudioItem item;

   Audio604021TrackInfoFallbackRunnable(Audio604021 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      // Here prepareTrackInfoDialog runs before any field is written, whereas the loaded listener
      // calls it only after the fields and the flag are set.
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackLabels();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
