package com.mivorio.dev528355.app507036;

/**
 * When track info arrives, closes dialog 3, resets the track info and fills the info fields, then
 * shows dialog 2.
 */
final class Audio603889$17 implements TrackInfoListener {
    final Audio603889                         this$0;
    final AudioItem                           val$item;

    Audio603889$17(final Audio603889 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null info, artist, album and genre become empty strings, not stale values from an
        // earlier track.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoGenre = info.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackLabels();
        // Set before showDialog, so the dialog is built showing track info.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
