package com.mivorio.dev528355.app507036;

final class Audio603821$18
    implements Runnable
{

    Audio603821$18(Audio603821 audio603821, AudioItem audioitem)
    {
        this_Audio603821 = audio603821;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same dialog sequence as the track-info listener, but for when no info is available.
        this_Audio603821.removeDialog(3);
        this_Audio603821.resetTrackInfo();
        this_Audio603821.prepareTrackInfoDialog();
        this_Audio603821.trackInfoTitle = item.title;
        // All info fields are reset so nothing from an earlier item is shown.
        this_Audio603821.trackInfoTrackTitle = "";
        this_Audio603821.trackInfoArtist = "";
        this_Audio603821.trackInfoAlbum = "";
        this_Audio603821.trackInfoShoutcast = "";
        this_Audio603821.trackInfoUrl = item.uri;
        this_Audio603821.updateTrackLabels();
        this_Audio603821.showingTrackInfo = true;
        this_Audio603821.showDialog(2);
    }

    final Audio603821 this_Audio603821;
    final AudioItem item;
}
