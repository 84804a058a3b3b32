/*
 * Receives the TrackInfo lookup for one item on Audio603978 and shows it in dialog 2. Artist,
 * album and year come from the result, or become empty strings when it is null. Title and
 * description always come from the item, and shoutcast is always cleared.
 */
package com.mivorio.dev528355.app507036;

final class Audio603978TrackInfoLoadedListener implements TrackInfoListener {
    final Audio603978 owner;
    final AudioItem item;

    Audio603978TrackInfoLoadedListener(Audio603978 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens here and in the other track info runnables.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // For example, a null trackInfo still opens the dialog, showing the item's title and
        // description and three empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        // Set before the dialog is prepared, unlike the fallback runnable, which prepares it
        // first.
        owner.showingTrackInfo = true;
        // The labels are updated before the dialog is prepared.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
