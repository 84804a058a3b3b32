package com.mivorio.dev528355.app507036;

/**
 * Fills the owner's track fields from the looked-up info and the item, then shows the dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
   final Audio604021 owner;
   final AudioItem item;

   TrackInfoLoadedListener(Audio604021 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio604021.access$4900(this.owner);
      this.owner.trackTitle = this.item.title;
      // A null info still shows the dialog, with artist, album and year blanked so no earlier
      // track's values remain.
      if(info != null) {
         this.owner.trackArtist = info.artist;
         this.owner.trackAlbum = info.album;
         this.owner.trackYear = info.year;
      } else {
         this.owner.trackArtist = "";
         this.owner.trackAlbum = "";
         this.owner.trackYear = "";
      }

      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      Audio604021.access$4700(this.owner);
      this.owner.showingTrackInfo = true;
      Audio604021.access$5100(this.owner);
      this.owner.showDialog(2);
   }
}
