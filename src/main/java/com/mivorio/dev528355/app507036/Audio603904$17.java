package com.mivorio.dev528355.app507036;

final class TrackInfoLoadedListener
    implements TrackInfoListener
{

    /**
     * Every info field is filled before trackInfoReady is set and dialog 2 is shown. Null
     * trackinfo gives empty strings, never null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio603904.access$4900(audio);
        audio.infoTitle = item.title;
        if(trackinfo != null)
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
        audio.infoSource = item.source;
        Audio603904.access$4700(audio);
        audio.trackInfoReady = true;
        Audio603904.access$5100(audio);
        audio.showDialog(2);
    }

    final Audio603904 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio603904 audio603904, AudioItem audioitem)
    {
        audio = audio603904;
        item = audioitem;
    }
}
