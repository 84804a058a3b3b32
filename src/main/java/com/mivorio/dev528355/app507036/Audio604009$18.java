package com.mivorio.dev528355.app507036;

// Referenced classes of package com.mivorio.dev528355.app507036:
//            Audio604009, AudioItem

final class Audio604009$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows dialog 2 using only the item's title and description, with every other field
        // blank. Updates restart before the fields are filled.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio604009 audio;
    final AudioItem item;

    Audio604009$18(Audio604009 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
