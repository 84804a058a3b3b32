package com.mivorio.dev528355.app507036;

/**
 * Loads the player for the item and fills the info panel from the track info when it arrives.
 */
final class Audio604079$17 implements TrackInfoListener {
    private final Audio604079 outer;
    private final AudioItem item;

    Audio604079$17(Audio604079 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.createMediaPlayer();
            outer.currentTitle = item.title;
            // A null trackInfo clears artist, song title and album to empty strings so the
            // previous track's values are not shown.
            if (trackInfo != null) {
                outer.currentArtist = trackInfo.artist;
                outer.currentSongTitle = trackInfo.songTitle;
                outer.currentAlbum = trackInfo.album;
            } else {
                outer.currentArtist = "";
                outer.currentSongTitle = "";
                outer.currentAlbum = "";
            }
            outer.currentDetails = "";
            outer.currentDescription = item.description;
            outer.updatePlayerInfoPanel();
            // Marked loaded only after the panel is updated, just before dialog 2 is shown.
            outer.trackLoaded = true;
            outer.showPlayPauseBar();
            outer.showDialog(2);
        }
}
