/*
 * Runnable that closes dialog 3 and opens the track-info dialog 2 on an Audio604035, using only
 * the AudioItem given at construction when no track metadata is available.
 */
package com.mivorio.dev528355.app507036;

final class Audio604035FallbackTrackInfoRunnable implements Runnable {
    final Audio604035 activity;
    final AudioItem item;

    Audio604035FallbackTrackInfoRunnable(Audio604035 audio604035, AudioItem audioitem) {
        activity = audio604035;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. Every other field is
        // blanked after resetTrackInfo.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // prepareTrackInfoDialog runs here before any field is assigned, while the metadata
        // listener calls it after updateTrackLabels.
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
