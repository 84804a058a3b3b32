package com.mivorio.dev528355.app507036;

final class Audio603933$17 implements TrackInfoListener
{
    final Audio603933 this$0;
    final AudioItem val$item;

    Audio603933$17(Audio603933 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);

        this$0.resetTrackInfo();

        this$0.trackInfoTitle = val$item.title;

        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.updateTrackLabels();

        this$0.showingTrackInfo = true;

        this$0.prepareTrackInfoDialog();

        this$0.showDialog(2);
    }
}
