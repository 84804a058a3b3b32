package com.mivorio.dev528355.app507036;

final class Audio604108$17
    implements TrackInfoListener
{

    final Audio604108 audio;
    final AudioItem item;

    Audio604108$17(Audio604108 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio604108.access$4900(audio);
        audio.trackTitle = item.title;
        // A null result blanks artist, album and genre, so no values from a previous track remain.
        // All fields are set before trackInfoPending and showDialog(2), so the dialog shows this
        // track.
        if (trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackInfoText = "";
        audio.trackDescription = item.description;
        Audio604108.access$4700(audio);
        audio.trackInfoPending = true;
        Audio604108.access$5100(audio);
        audio.showDialog(2);
    }
}
