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
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        // Shows only the item's title and description; artist, album, genre and details stay
        // empty.
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.updateTrackLabels();
        // Here prepareTrackInfoDialog has already run before showingTrackInfo is set to true.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
