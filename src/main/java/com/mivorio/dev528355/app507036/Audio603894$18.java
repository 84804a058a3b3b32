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
    Audio603894.access$4900(this.outer);
    Audio603894.access$5100(this.outer);
    this.outer.infoTitle = item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = item.path;
    Audio603894.access$4700(this.outer);
    this.outer.infoReady = true;
    this.outer.showDialog(2);
  }
}
