/*
 * Shows Audio604073's track-info dialog from the AudioItem alone, in place of dialog 3. run resets
 * the fields, assigns them, refreshes the labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fallback path: it shows the same dialog as the lookup listener, but artist, album, year and
 * shoutcast are always empty. Only title and description come from the item.
 */
final class Audio604073FallbackTrackInfoRunnable implements Runnable {
   final Audio604073 audio;
   final AudioItem item;

   Audio604073FallbackTrackInfoRunnable(Audio604073 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      // prepareTrackInfoDialog runs before the fields are set here, which is the reverse of the
      // order in Audio604073FileTrackInfoListener.
      this.audio.prepareTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackLabels();
      // Flag set just before dialog 2 is shown.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
