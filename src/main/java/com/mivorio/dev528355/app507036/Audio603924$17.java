package com.mivorio.dev528355.app507036;

final class Audio603924$17 implements TrackInfoListener {
    final Audio603924 audio;
    final AudioItem item;

    Audio603924$17(Audio603924 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Resets all fields before filling them, so values from a previously shown track never
        // carry over. A null info leaves artist, album and year blank.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        // Title and description always come from the item itself. The flag is set before the
        // dialog is shown.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
