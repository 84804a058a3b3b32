package com.mivorio.dev528355.app507036;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio603921 activity;
    final AudioItem item;

    TrackInfoCallback(
            Audio603921 activity
            , AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = item.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // All fields are set before updateTrackInfo, and the dialog is shown last.
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.searchForSdCard();
        activity.showDialog(2);
    }
}
