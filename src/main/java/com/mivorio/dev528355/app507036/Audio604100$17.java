package com.mivorio.dev528355.app507036;

final class Audio604100$17 implements TrackInfoListener {

	final AudioItem item;
	final Audio604100 outer;
Audio604100$17(Audio604100 audio604100, AudioItem audioitem) {
    this.outer = audio604100;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed first, and every info field is set before showDialog(2) is called.
    this.outer.removeDialog(3);
    Audio604100.access$4900(this.outer);
    this.outer.infoTitle = this.item.title;
    // Without track info, artist, album and genre are set to empty strings rather than null.
    if (trackinfo != null) {
      this.outer.infoArtist = trackinfo.artist;
      this.outer.infoAlbum = trackinfo.album;
      this.outer.infoGenre = trackinfo.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audio604100.access$4700(this.outer);
    this.outer.showingInfoDialog = true;
    Audio604100.access$5100(this.outer);
    this.outer.showDialog(2);
  }
}
