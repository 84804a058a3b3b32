/*
 * Success callback for Audio604021. onTrackInfo writes the owner's shared track fields, with title
 * and description from the captured item and artist, album and year from the TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fills the owner's track fields from the looked-up info and the item, then shows the dialog.
 */
final class Audio604021TrackInfoLoadedListener implements TrackInfoListener {
   final Audio604021 owner;
   final AudioItem item;

   Audio604021TrackInfoLoadedListener(Audio604021 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      // Taken from the item, so the title is set even when info is null.
      this.owner.trackInfoTitle = this.item.title;
      // A null info still shows the dialog, with artist, album and year blanked so no earlier
      // track's values remain.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Shoutcast is blanked in both branches.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackLabels();
      // The flag is raised before prepareTrackInfoDialog, so that call sees it already true.
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
