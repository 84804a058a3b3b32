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
        Audio604030.access$4900(this$0);
        this$0.trackTitle = val$audioItem.title;
        // A null trackinfo still opens dialog 2, with artist, album and genre left blank.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackDetails = "";
        this$0.trackDescription = val$audioItem.description;
        Audio604030.access$4700(this$0);
        // Set before access$5100 and showDialog(2) are called, so both run with trackInfoReady
        // already true.
        this$0.trackInfoReady = true;
        Audio604030.access$5100(this$0);
        this$0.showDialog(2);
    }
}
