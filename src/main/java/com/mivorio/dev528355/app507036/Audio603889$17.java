package com.mivorio.dev528355.app507036;

/**
 * When track info arrives, closes dialog 3, restarts the timers and fills the info fields, then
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
        this.this$0.shutdownTimer();
        this.this$0.infoTitle = this.val$item.title;
        // With null info, artist, album and genre become empty strings, not stale values from an
        // earlier track.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.startProgressTimer();
        // Set before showDialog, so the dialog is built showing track info.
        this.this$0.showTrackInfo = true;
        this.this$0.startTimer();
        this.this$0.showDialog(2);
    }
}
