/*
 * Receives the track info lookup for one item and shows it in dialog 2 on the owner. Artist, album
 * and year come from the result when there is one. Title and description always come from the
 * stored item, and shoutcast is always cleared.
 */
package com.mivorio.dev528355.app507036;

final class Audio603959TrackInfoCallback implements TrackInfoListener {
    final Audio603959 owner;
    final AudioItem item;

    Audio603959TrackInfoCallback(Audio603959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog and stream are closed before the info dialog opens.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog; for example, a null result gives the item's
        // title and description plus three empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, these fields are blanked so values from an earlier track don't
            // show.
            owner.trackInfoArtist =
                owner.trackInfoAlbum =
                    owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        // Unlike the fallback runnable, prepareTrackInfoDialog runs only after all fields and
        // showingTrackInfo are set.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
