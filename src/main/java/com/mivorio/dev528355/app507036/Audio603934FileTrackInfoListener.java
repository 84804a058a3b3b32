/*
 * Fills Audio603934's info fields from a loaded track info and shows dialog 2. It works through
 * static helpers on Audio603934, each given the activity: cancelTrackInfoTimeout right after
 * dialog 3 closes, updateTrackInfo once the fields are set, and clearTrackInfoRequest after
 * trackInfoDialogShown is raised. Title and description come from the item; artist, album and
 * genre come from the result.
 */
package com.mivorio.dev528355.app507036;

final class Audio603934FileTrackInfoListener implements TrackInfoListener {
    final Audio603934 activity;
    final AudioItem item;

    Audio603934FileTrackInfoListener(Audio603934 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio603934.cancelTrackInfoTimeout(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo blanks the artist, album and genre rather than leaving earlier values
        // or nulls.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The year is always blank because this path never supplies it.
        this.activity.infoYear = "";
        this.activity.infoDescription = this.item.description;
        Audio603934.updateTrackInfo(this.activity);
        // The flag is set before dialog 2 is shown, and the pending request is cleared once the
        // fields are filled.
        this.activity.trackInfoDialogShown = true;
        Audio603934.clearTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
