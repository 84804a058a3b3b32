package com.mivorio.dev528355.app507036;

// Referenced classes of package com.mivorio.dev528355.app507036:
//            Audio604030, AudioItem

final class Audio604030$17 implements TrackInfoListener
{

    final Audio604030 this$0;
    final AudioItem val$audioItem;

    Audio604030$17(Audio604030 audio, AudioItem item)
    {
        this$0 = audio;
        val$audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$audioItem.title;
        // A null trackinfo still opens dialog 2, with artist, album and genre left blank.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.updateTrackLabels();
        // Set before prepareTrackInfoDialog and showDialog(2) are called, so both run with
        // showingTrackInfo already true.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
