package com.mivorio.dev528355.app507036;

final class Audio603949$18
    implements Runnable
{

    final Audio603949 this$0;
    final AudioItem val$item;

    Audio603949$18(Audio603949 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same result as the TrackInfoListener path but without track details. Artist, album,
        // genre and description are always empty here.
        this$0.removeDialog(3);
        Audio603949.access$4900(this$0);
        Audio603949.access$5100(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoDescription = "";
        this$0.infoUrl = val$item.url;
        Audio603949.access$4700(this$0);
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }
}
