package com.mivorio.dev528355.app507036;

final class Audio603894$18
  implements Runnable
{
  final Audio603894 outer;
  final AudioItem item;

  Audio603894$18(Audio603894 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoGenre = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoUrl = item.uri;
    this.outer.updateTrackLabels();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
