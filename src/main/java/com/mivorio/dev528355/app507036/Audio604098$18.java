package com.mivorio.dev528355.app507036;

final class Audio604098$18 implements Runnable {
    final Audio604098 owner;
    final AudioItem item;

    Audio604098$18(Audio604098 audio604098, AudioItem item) {
        super();
        this.owner = audio604098;
        this.item = item;
    }

    @Override
    public final void run(
            ) {
        owner.removeDialog(3);

        owner.resetTrackInfo();

        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.updateTrackLabels();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
