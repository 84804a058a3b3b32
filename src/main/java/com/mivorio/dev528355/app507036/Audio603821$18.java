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
        Audio603821.access$4900(this_Audio603821);
        Audio603821.access$5100(this_Audio603821);
        this_Audio603821.infoName = item.name;
        // All info fields are reset so nothing from an earlier item is shown.
        this_Audio603821.infoTitle = "";
        this_Audio603821.infoArtist = "";
        this_Audio603821.infoAlbum = "";
        this_Audio603821.infoComment = "";
        this_Audio603821.infoLocation = item.location;
        Audio603821.access$4700(this_Audio603821);
        this_Audio603821.infoDialogPending = true;
        this_Audio603821.showDialog(2);
    }

    final Audio603821 this_Audio603821;
    final AudioItem item;
}
