package com.mivorio.dev528355.app507036;

/**
 * Same display as the track-info callback, but with artist, album and year always blank.
 */
final class Audio603874$18 implements Runnable {

  final AudioItem item;
  final Audio603874 this$0;

  Audio603874$18(Audio603874 audio603874, AudioItem audio603874item) {
    this$0 = audio603874;
    item = audio603874item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackLabels();
    // Set before showDialog(2), as in the track-info callback.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
