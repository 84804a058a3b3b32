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

        owner.resetTrackInfo();

        owner.trackInfoTitle = this.item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoGenre = info.genre;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.updateTrackLabels();

        // Set before prepareTrackInfoDialog runs. Audio604098$18 calls it before setting this.
        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
