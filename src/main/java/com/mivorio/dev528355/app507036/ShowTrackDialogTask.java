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
        activity.clearTrackInfo();
        activity.searchForSdCard();
        // Only title and description come from the item. The other fields are blanked.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        // Fields are filled before the dialog is shown, in the same order as TrackInfoCallback.
        activity.showDialog(2);
    }
}
