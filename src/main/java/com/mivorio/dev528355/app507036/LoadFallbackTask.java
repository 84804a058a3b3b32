/*
 * Switches Audio604065 to a fallback track-info display for one AudioItem. It removes dialog 3,
 * then resets and prepares the track-info dialog. It fills the labels from the item's title and
 * description, leaving the other fields blank. Finally it marks track info as shown and opens
 * dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class LoadFallbackTask implements Runnable {
    final Audio604065 owner;
    final AudioItem item;
    LoadFallbackTask (Audio604065 owner,
                               AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoTrackTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();

        // In fallback mode we pretend we got the track info and don't
        // show any failure toast
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
