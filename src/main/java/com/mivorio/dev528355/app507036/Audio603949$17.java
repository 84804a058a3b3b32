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
        Audio603949.access$4900(this$0);
        this$0.infoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoDescription = "";
        this$0.infoUrl = val$item.url;
        Audio603949.access$4700(this$0);
        this$0.showTrackInfo = true;
        Audio603949.access$5100(this$0);
        this$0.showDialog(2);
    }
}
