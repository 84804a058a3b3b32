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
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoDescription = "";
        this$0.trackInfoShoutcast = val$item.uri;
        this$0.updateTrackLabels();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
