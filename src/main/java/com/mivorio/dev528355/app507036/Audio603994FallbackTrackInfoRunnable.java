/*
 * Runnable bound to one Audio603994 activity and one AudioItem. It writes straight into the
 * activity's trackInfo fields, sets showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows the track info dialog with no looked-up data. Only title and description come from the
 * item, and every other field is blank.
 */
final class Audio603994FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio603994 audio;
    
    Audio603994FallbackTrackInfoRunnable(Audio603994 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
    }
    
    @Override
    public final void run() {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      // prepareTrackInfoDialog runs here before any field is assigned.
      // Audio603994FileTrackInfoListener calls it only after filling the fields.
      this.audio.prepareTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // updateTrackLabels runs after all six fields hold their final values, and showingTrackInfo
      // is set just before showDialog(2).
      this.audio.updateTrackLabels();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
  }
