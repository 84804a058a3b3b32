package com.mivorio.dev528355.app507036;

final class Audio603874$17 implements TrackInfoListener {

  final AudioItem item;
  final Audio603874 this$0;

  Audio603874$17(Audio603874 param, AudioItem audio603874item) {
    this$0 = param;
    item = audio603874item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = item.title;
    // Without track info, artist, album and year are blanked, so values from an earlier item never
    // show.
    if (trackinfo != null) {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared for items shown through this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackLabels();
    // Set before showDialog(2) so the flag is already true when the dialog is built.
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
