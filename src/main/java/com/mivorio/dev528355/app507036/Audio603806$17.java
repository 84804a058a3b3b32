package com.mivorio.dev528355.app507036;

final class Audio603806$17
    implements TrackInfoListener
{

    final Audio603806 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio603806.access$4900(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio603806.access$4700(audio);
        audio.hasTrackInfo = true;
        Audio603806.access$5100(audio);
        audio.showDialog(2);
    }

    Audio603806$17(Audio603806 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
