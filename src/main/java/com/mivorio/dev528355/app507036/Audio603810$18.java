package com.mivorio.dev528355.app507036;

final class Audio603810$18
    implements Runnable
{

    final Audio603810 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same steps as the track-info listener, but without lookup: artist, album, genre and
        // comment are always blank.
        this$0.removeDialog(3);
        Audio603810.access$4900(this$0);
        Audio603810.access$5100(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audio603810.access$4700(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audio603810$18(Audio603810 audio603810, AudioItem audioitem)
    {
        this$0 = audio603810;
        val$item = audioitem;
    }
}
