/*
 * When run, this clears the track-info state on the activity, copies the item's title and
 * description with the other fields blank, refreshes the labels and then shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class ShowTrackDialogTask implements Runnable {
    final Audio603921 activity;
    final AudioItem item;

    ShowTrackDialogTask(Audio603921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        // Fields are filled before the dialog is shown, in the same order as Audio603921TrackInfoCallback.
        activity.showDialog(2);
    }
}
