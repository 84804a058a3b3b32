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
    outer.resetTrackInfo();
    outer.trackInfoTitle = this.item.title;
    if(trackInfo != null)
    {
    	outer.trackInfoArtist = trackInfo.artist;
    	outer.trackInfoAlbum = trackInfo.album;
    	outer.trackInfoGenre = trackInfo.genre;
    }
    else
    {
    	outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
    }
    	
        outer.trackInfoShoutcast = "";
        outer.trackInfoUrl = this.item.uri;
        outer.updateTrackLabels();
        // This is set before showDialog(2), which follows on the next line.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
  }
}
