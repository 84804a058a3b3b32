package com.mivorio.dev528355.app507036;

// Referenced classes of package com.mivorio.dev528355.app507036:
//            Audio604030, AudioItem

final class Audio604030$18 implements Runnable
{

    final Audio604030 this$0;
    final AudioItem val$audioItem;

    Audio604030$18(Audio604030 audio, AudioItem item)
    {
        this$0 = audio;
        val$audioItem = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio604030.access$4900(this$0);
        Audio604030.access$5100(this$0);
        // Shows only the item's title and description; artist, album, genre and details stay
        // empty.
        this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackDetails = "";
        this$0.trackDescription = val$audioItem.description;
        Audio604030.access$4700(this$0);
        // Here access$5100 has already run before trackInfoReady is set to true.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
