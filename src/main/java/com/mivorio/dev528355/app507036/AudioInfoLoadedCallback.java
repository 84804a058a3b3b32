package com.mivorio.dev528355.app507036;

/**
 * Fills the activity's track-info fields from a TrackInfo result plus the item's title and
 * description, then removes dialog 3 and shows dialog 2.
 */
final class AudioInfoLoadedCallback implements TrackInfoListener {
    final Audio604107 activity;
    final AudioItem item;

    AudioInfoLoadedCallback(Audio604107 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // and only the title and description taken from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        // Unlike the fallback runnable, the dialog is prepared only after the labels are updated,
        // right before it is shown.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
