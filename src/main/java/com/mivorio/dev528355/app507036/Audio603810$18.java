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
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoUrl = val$item.uri;
        this$0.updateTrackLabels();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio603810$18(Audio603810 audio603810, AudioItem audioitem)
    {
        this$0 = audio603810;
        val$item = audioitem;
    }
}
