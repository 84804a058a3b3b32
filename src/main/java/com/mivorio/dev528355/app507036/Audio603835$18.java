package com.mivorio.dev528355.app507036;

final class Audio603835$18
    implements Runnable
{

    Audio603835$18(Audio603835 audio603835, AudioItem audioitem)
    {
        owner = audio603835;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog 2 as the track-info path, but with only title and location filled;
        // every other field is emptied.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoUrl = item.uri;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio603835 owner;
    final AudioItem item;
}
