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
        Audio603806.access$4900(audio);
        Audio603806.access$5100(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio603806.access$4700(audio);
        audio.hasTrackInfo = true;
        audio.showDialog(2);
    }

    Audio603806$18(Audio603806 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
