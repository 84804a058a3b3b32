/*
 * Runnable that shows the Audio604102 track info dialog with no track info result, clearing
 * artist, album, year and shoutcast and using the item's title and description.
 */
package com.mivorio.dev528355.app507036;

final class Audio604102FallbackTrackInfoRunnable implements Runnable {

    final Audio604102 activity;
    final AudioItem item;

    Audio604102FallbackTrackInfoRunnable(Audio604102 audio604102, AudioItem audioitem) {
        activity = audio604102;
        item = audioitem;
    }

    /**
     * Shows the same dialog as the track-info listener with only the item's own title and
     * description. Every other field is cleared.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Runs right after the reset, before the fields are set and before showingTrackInfo is
        // true; the file listener calls it last.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        // Every field is set before the dialog is shown, so the dialog reads the new values.
        activity.showDialog(2);
    }
}
