package com.mivorio.dev528355.app507036;

final class Audio603887$18
    implements Runnable
{

    Audio603887$18(Audio603887 audio603887, AudioItem audioitem)
    {
        owner = audio603887;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio603887 owner;
    final AudioItem item;
}
