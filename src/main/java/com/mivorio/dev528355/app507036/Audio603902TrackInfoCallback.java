/*
 * Lookup callback for Audio603902, bound to one item. It removes dialog 3 and resets the track
 * info, then writes the item's title and description and the lookup's artist, album and year into
 * the activity. Finally it refreshes the labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603902TrackInfoCallback implements TrackInfoListener {

    Audio603902TrackInfoCallback(Audio603902 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * When data is null, artist, album and year are blanked so values from a previous track are
     * not shown. All fields are set before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo data) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;

        if (data != null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // The description comes from the item in both branches, never from data.
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        // Runs after updateTrackLabels and after the flag is set.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio603902 owner;
}
