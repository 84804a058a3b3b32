package com.mivorio.dev528355.app507036;

final class Audio603949$17
    implements TrackInfoListener
{

    final Audio603949 this$0;
    final AudioItem val$item;

    Audio603949$17(Audio603949 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled. All fields are set before
        // showDialog(2), so the dialog reads current values. A null trackinfo gives empty artist,
        // album and genre.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoDescription = "";
        this$0.trackInfoShoutcast = val$item.uri;
        this$0.updateTrackLabels();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
