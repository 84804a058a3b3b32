package com.mivorio.dev528355.app507036;

final class Audio604098$17 implements TrackInfoListener {
    final Audio604098 owner;
    final AudioItem item;

    Audio604098$17(Audio604098 audio604098, AudioItem item) {
        super();
        this.owner = audio604098;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audio604098.resetTrackInfo(owner);

        owner.trackName = this.item.title;

        if (info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        }
        else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }

        owner.comment = "";
        owner.description = this.item.description;

        Audio604098.updateTrackView(owner);

        // Set before prepareTrackDialog runs. Audio604098$18 calls it before setting this.
        owner.infoLoaded = true;

        Audio604098.prepareTrackDialog(owner);
        owner.showDialog(2);
    }
}
