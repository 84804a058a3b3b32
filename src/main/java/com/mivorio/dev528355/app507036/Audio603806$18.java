package com.mivorio.dev528355.app507036;

final class Audio603806$18
    implements Runnable
{

    final Audio603806 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio603806$18(Audio603806 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
