package com.mivorio.dev528355.app507036;

/**
 * Opens the same track-info dialog using only the item's title and description, with every other
 * field cleared to an empty string.
 */
final class Audio603876$18 implements Runnable {
  final Audio603876 activity;
  
  final AudioItem item;
  
  Audio603876$18(Audio603876 paramAudio603876, AudioItem paramAudioItem) {
    this.activity = paramAudio603876;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackLabels();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
