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
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // Without track info, artist, album and genre are set to empty strings rather than null.
    if (trackinfo != null) {
      this.outer.trackInfoArtist = trackinfo.artist;
      this.outer.trackInfoAlbum = trackinfo.album;
      this.outer.trackInfoGenre = trackinfo.genre;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackLabels();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
