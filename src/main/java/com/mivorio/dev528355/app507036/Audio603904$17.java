package com.mivorio.dev528355.app507036;

final class Audio603904$17
    implements TrackInfoListener
{

    /**
     * Every info field is filled before showingTrackInfo is set and dialog 2 is shown. Null
     * trackinfo gives empty strings, never null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoGenre = trackinfo.genre;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.uri;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio603904 audio;
    final AudioItem item;

    Audio603904$17(Audio603904 audio603904, AudioItem audioitem)
    {
        audio = audio603904;
        item = audioitem;
    }
}
