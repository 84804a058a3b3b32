package com.mivorio.dev528355.app507036;

final class Audio604052$18 implements Runnable {
    final Audio604052 owner;
    final AudioItem item;
    Audio604052$18(Audio604052 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: only title and description are filled, and the
        // same dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
