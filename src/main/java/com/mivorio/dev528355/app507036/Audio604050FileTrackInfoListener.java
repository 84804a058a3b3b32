/*
 * Handles Audio604050's file metadata lookup; unlike the fallback runnable, it goes through the
 * activity's static helpers clearTrackDisplay, updateTrackLabels and prepareTrackInfoDialog and
 * writes the info-prefixed fields.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fills the track info fields from the item and the metadata result, then shows dialog 2.
 */
final class Audio604050FileTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio604050 audio;

    Audio604050FileTrackInfoListener(final Audio604050 context, final AudioItem item) {
        this.audio = context;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Cleared before any field is set, so the assignments below take precedence.
        Audio604050.clearTrackDisplay(audio);
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment field is always blank on this path, and the description comes from the item.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio604050.updateTrackLabels(audio);
        audio.showingTrackInfo = true;
        Audio604050.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

}
