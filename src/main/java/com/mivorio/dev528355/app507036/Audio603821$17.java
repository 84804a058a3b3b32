package com.mivorio.dev528355.app507036;

final class Audio603821$17
    implements TrackInfoListener
{

    Audio603821$17(Audio603821 audio603821, AudioItem audioitem)
    {
        this_Audio603821 = audio603821;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this_Audio603821.removeDialog(3);
        Audio603821.access$4900(this_Audio603821);
        this_Audio603821.infoName = item.name;
        // With no track info, the fields are blanked so the dialog does not show a previous
        // track's values.
        if (trackinfo != null)
        {
            this_Audio603821.infoTitle = trackinfo.title;
            this_Audio603821.infoArtist = trackinfo.artist;
            this_Audio603821.infoAlbum = trackinfo.album;
        } else
        {
            this_Audio603821.infoTitle = "";
            this_Audio603821.infoArtist = "";
            this_Audio603821.infoAlbum = "";
        }
        // The comment field is always cleared, even when track info is present.
        this_Audio603821.infoComment = "";
        this_Audio603821.infoLocation = item.location;
        Audio603821.access$4700(this_Audio603821);
        // Set before showDialog so the pending flag is already true when the dialog is created.
        this_Audio603821.infoDialogPending = true;
        Audio603821.access$5100(this_Audio603821);
        this_Audio603821.showDialog(2);
    }

    final Audio603821 this_Audio603821;
    final AudioItem item;
}
