/*
 * Shows the track info dialog using only the AudioItem's own title and uri: it removes dialog 3,
 * resets and prepares the owner's track fields, blanks the rest and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604135ClearRunnable implements Runnable {
    final Audio604135 owner;
    final AudioItem item;

    Audio604135ClearRunnable(Audio604135 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoDescription = "";
        owner.trackInfoUrl = item.uri;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
