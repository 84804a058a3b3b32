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
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        } else
        {
            // With no track info, blanks are used so the dialog never shows null.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoUrl = val$item.uri;
        this$0.updateTrackLabels();
        // This is set before showDialog so dialog 2 sees it as shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio603810$17(Audio603810 audio603810, AudioItem audioitem)
    {
        this$0 = audio603810;
        val$item = audioitem;
    }
}
