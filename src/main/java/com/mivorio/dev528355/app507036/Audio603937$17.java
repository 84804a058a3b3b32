package com.mivorio.dev528355.app507036;

/**
 * Fills the info fields, blanking title, artist and album when trackInfo is null, then shows dialog
 * 2.
 */
final class Audio603937$17 implements TrackInfoListener {
    final Audio603937 audio;
    final AudioItem item;

    Audio603937$17(Audio603937 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoTrackTitle = trackInfo.title;
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoTrackTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
