package com.mivorio.dev528355.app507036;

final class Audio603814$18 implements Runnable {
    final Audio603814 outer;
    final AudioItem val$item;
    
    Audio603814$18(final Audio603814 audio603814, final AudioItem val$item) {
        this.outer = audio603814;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. Artist, album, year and
        // shoutcast text are cleared to empty strings.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoYear = (this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = ""));
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.updateTrackLabels();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
