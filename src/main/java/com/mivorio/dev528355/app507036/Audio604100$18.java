package com.mivorio.dev528355.app507036;

final class Audio604100$18 implements Runnable {

	final AudioItem item;
	final Audio604100 outer;
Audio604100$18(Audio604100 audio604100, AudioItem audioitem) {
    this.outer = audio604100;
    this.item = audioitem;
  }

  @Override
  public final void run() {
    // Only the item's title and description are used; the other fields are cleared so none remain
    // from an earlier item.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoGenre = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackLabels();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
