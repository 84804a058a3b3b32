package com.mivorio.dev528355.app507036;

/**
 * Fallback that fills the track-info fields of an Audio604107 from the item's own title and
 * description, blanking the rest, then swaps dialog 3 for dialog 2.
 */
final class AudioInfoFallbackRunnable implements Runnable {
    final Audio604107 activity;
    final AudioItem item;

    AudioInfoFallbackRunnable(Audio604107 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the fields reset before new values go in, so nothing from an
        // earlier track remains once dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
