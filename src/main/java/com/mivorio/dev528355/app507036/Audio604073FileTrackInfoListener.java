/*
 * Converts a finished track lookup for one AudioItem into Audio604073's info dialog. onTrackInfo
 * copies artist, album and year from the result, takes title and description from the item,
 * refreshes the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604073FileTrackInfoListener implements TrackInfoListener {
   final Audio604073 audio;
   final AudioItem item;

   Audio604073FileTrackInfoListener(Audio604073 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      // With a null info, all three fields become empty strings. For example, trackInfoArtist ends
      // as "" rather than null.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackLabels();
      // Flag set before prepareTrackInfoDialog and showDialog run.
      this.audio.showingTrackInfo = true;
      this.audio.prepareTrackInfoDialog();
      this.audio.showDialog(2);
   }
}
