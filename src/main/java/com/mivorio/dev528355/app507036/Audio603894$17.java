package com.mivorio.dev528355.app507036;

final class Audio603894$17
  implements TrackInfoListener
{
  final Audio603894 outer;
  final AudioItem item;

  Audio603894$17(Audio603894 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo (TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio603894.access$4900(outer);
    outer.infoTitle = this.item.title;
    if(trackInfo != null)
    {
    	outer.infoArtist = trackInfo.artist;
    	outer.infoAlbum = trackInfo.album;
    	outer.infoGenre = trackInfo.genre;
    }
    else
    {
    	outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
    }
    	
        outer.infoComment = "";
        outer.infoPath = this.item.path;
        Audio603894.access$4700(outer);
        // This is set before showDialog(2), which follows on the next line.
        outer.infoReady = true;
        Audio603894.access$5100(outer);
        outer.showDialog(2);
  }
}
