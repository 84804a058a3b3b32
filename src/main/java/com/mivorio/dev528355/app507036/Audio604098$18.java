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

        Audio604098.resetTrackInfo(owner);

        Audio604098.prepareTrackDialog(owner);

        owner.trackName = this.item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.description = this.item.description;

        Audio604098.updateTrackView(owner);

        owner.infoLoaded = true;

        owner.showDialog(2);
    }
}
