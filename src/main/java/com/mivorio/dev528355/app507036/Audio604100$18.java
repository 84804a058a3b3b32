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
    Audio604100.access$4900(this.outer);
    Audio604100.access$5100(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audio604100.access$4700(this.outer);
    this.outer.showingInfoDialog = true;
    this.outer.showDialog(2);
  }
}
