/*
 * No-lookup runnable for Audio603902. It drops dialog 3, resets the track info, fills the
 * activity's fields from the item and sets showingTrackInfo before calling showDialog(2).
 */
package com.mivorio.dev528355.app507036;

/**
 * Same as TrackInfoCallback with no lookup data: artist, album and year are always blanked, and
 * title and description come from the item.
 */
final class Audio603902ShowTrackInfoTask implements Runnable {

    Audio603902ShowTrackInfoTask(Audio603902 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Called here before any field is assigned, while Audio603902TrackInfoCallback calls it
        // after the fields and the flag are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio603902 owner;
}
