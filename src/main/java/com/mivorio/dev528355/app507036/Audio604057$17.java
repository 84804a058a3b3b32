package com.mivorio.dev528355.app507036;

final class Audio604057$17
    implements TrackInfoListener
{

    Audio604057$17
            (Audio604057 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;

    }

    /**
     * A null info still marks the track ready, with artist, album and year set to empty strings
     * instead of null. showingTrackInfo is set after every field is filled and before dialog 2
     * opens.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(info != null) {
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
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio604057 audio;
    final AudioItem item;

}
