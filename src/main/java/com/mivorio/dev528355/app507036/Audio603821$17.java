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
        this_Audio603821.resetTrackInfo();
        this_Audio603821.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so the dialog does not show a previous
        // track's values.
        if (trackinfo != null)
        {
            this_Audio603821.trackInfoTrackTitle = trackinfo.title;
            this_Audio603821.trackInfoArtist = trackinfo.artist;
            this_Audio603821.trackInfoAlbum = trackinfo.album;
        } else
        {
            this_Audio603821.trackInfoTrackTitle = "";
            this_Audio603821.trackInfoArtist = "";
            this_Audio603821.trackInfoAlbum = "";
        }
        // The comment field is always cleared, even when track info is present.
        this_Audio603821.trackInfoShoutcast = "";
        this_Audio603821.trackInfoUrl = item.uri;
        this_Audio603821.updateTrackLabels();
        // Set before showDialog so the pending flag is already true when the dialog is created.
        this_Audio603821.showingTrackInfo = true;
        this_Audio603821.prepareTrackInfoDialog();
        this_Audio603821.showDialog(2);
    }

    final Audio603821 this_Audio603821;
    final AudioItem item;
}
