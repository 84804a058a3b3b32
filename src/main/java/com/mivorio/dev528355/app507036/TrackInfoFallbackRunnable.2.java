package com.mivorio.dev528355.app507036;

/**
 * Shows the same fields as a null info would: title and description from the item, and the rest
 * blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {
   final Audio604021 owner;
   final AudioItem item;

   TrackInfoFallbackRunnable(Audio604021 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio604021.access$4900(this.owner);
      Audio604021.access$5100(this.owner);
      this.owner.trackTitle = this.item.title;
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      Audio604021.access$4700(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
