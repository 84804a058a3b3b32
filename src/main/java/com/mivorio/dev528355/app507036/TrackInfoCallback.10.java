package com.mivorio.dev528355.app507036;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio604127 owner;
    final AudioItem item;

    TrackInfoCallback(Audio604127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The progress dialog is removed before the info dialog is shown.
        owner.removeDialog(3);

        Audio604127.resetTrackInfo(owner);
        owner.trackTitle = item.title;
        if ( result != null ) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            // Without a lookup result, these fields are blanked so values from a previous track
            // are not shown.
            owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio604127.updateTrackLabels(owner);

        owner.showingTrackInfo = true;
        Audio604127.prepareTrackView(owner);
        owner.showDialog(2);
    }
}
