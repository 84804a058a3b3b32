package com.mivorio.dev528355.app507036;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio604065 owner;
    final AudioItem item;

    TrackInfoLoadListener (Audio604065 owner,
                           AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio604065.resetInfoDialog(owner);
        owner.itemName = item.name;
        if(info != null) {
            owner.trackTitle = info.title;
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
        } else {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackExtra = "";
        owner.itemExtra = item.extra;
        Audio604065.updateInfoText(owner);
        // infoReady is set before refreshInfoState reads the owner's state.
        owner.infoReady = true;
        Audio604065.refreshInfoState(owner);
        owner.showDialog(2);
    }
}
