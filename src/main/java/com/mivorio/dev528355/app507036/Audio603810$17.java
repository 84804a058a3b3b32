package com.mivorio.dev528355.app507036;

final class Audio603810$17
    implements TrackInfoListener
{

    final Audio603810 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown. The title and
        // URL always come from the item, not from trackinfo.
        this$0.removeDialog(3);
        Audio603810.access$4900(this$0);
        this$0.infoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            // With no track info, blanks are used so the dialog never shows null.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audio603810.access$4700(this$0);
        // This is set before showDialog so dialog 2 sees it as shown.
        this$0.trackInfoShown = true;
        Audio603810.access$5100(this$0);
        this$0.showDialog(2);
    }

    Audio603810$17(Audio603810 audio603810, AudioItem audioitem)
    {
        this$0 = audio603810;
        val$item = audioitem;
    }
}
