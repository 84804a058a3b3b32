/*
 * Fallback for Audio604127 that removes dialog 3 and resets the track fields, then fills them with
 * blanks and the item's title and description before opening dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows the info dialog using only the item's title and description. The other fields are left
 * empty.
 */
final class Audio604127ShowTrackInfoTask implements Runnable {
    final Audio604127 owner;
    final AudioItem item;

    Audio604127ShowTrackInfoTask(Audio604127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // prepareTrackInfoDialog is called before any field is set, while
        // Audio604127TrackInfoCallback calls it after them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
