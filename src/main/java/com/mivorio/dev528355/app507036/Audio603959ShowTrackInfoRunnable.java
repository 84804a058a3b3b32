/*
 * Fallback for one item when no looked-up track info is used: removes dialog 3, resets and
 * prepares the owner's track fields, fills only title and description from the item, refreshes the
 * labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603959ShowTrackInfoRunnable implements Runnable {
    final Audio603959 owner;
    final AudioItem item;

    Audio603959ShowTrackInfoRunnable(Audio603959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the dialog is prepared before any field is filled, the reverse of the callback
        // path.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // These fields are blanked so values from an earlier track don't show.
        owner.trackInfoArtist =
            owner.trackInfoAlbum =
                owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
