package com.mivorio.dev528355.app507036;

final class Audio604038$18
    implements Runnable
{

    final Audio604038 this$0;
    final AudioItem val$item;

    Audio604038$18(Audio604038 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Shows the info dialog with only the item's title and description. Here
        // prepareTrackInfoDialog runs before the fields are filled.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackLabels();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
