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
     * instead of null. trackInfoReady is set after every field is filled and before dialog 2
     * opens.
     */
    @Override
    public final void onLoaded(TrackInfo info) {
        audio.removeDialog(3);
        Audio604057.access$4900(audio);
        audio.trackTitle = item.title;
        if(info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio604057.access$4700(audio);
        audio.trackInfoReady = true;
        Audio604057.access$5100(audio);
        audio.showDialog(2);
    }

    final Audio604057 audio;
    final AudioItem item;

}
