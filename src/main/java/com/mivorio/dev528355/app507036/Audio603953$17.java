package com.mivorio.dev528355.app507036;

/**
 * Shows the play-item dialog for this audio item with its fetched track info.
 */
final class Audio603953$17 implements TrackInfoListener {
    final Audio603953 activity;
    final AudioItem val$audioItem;

    Audio603953$17(Audio603953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = this.val$audioItem.title;
        // A null result clears title, artist and album to empty strings. Name and description
        // always come from the audio item.
        if (info != null) {
            activity.trackInfoTrackTitle = info.title;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
        } else {
            activity.trackInfoTrackTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.val$audioItem.description;
        activity.updateTrackLabels();
        // The flag and all fields are set before showDialog(2).
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
