package com.mivorio.dev528355.app507036;

/**
 * Shows the play-item dialog with no track info. Unlike the info callback, prepareTrackInfoDialog
 * runs before the fields are reset.
 */
final class Audio603953$18 implements Runnable {
    final Audio603953 activity;
    final AudioItem val$audioItem;

    Audio603953$18(Audio603953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = this.val$audioItem.title;
        activity.trackInfoTrackTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.val$audioItem.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
