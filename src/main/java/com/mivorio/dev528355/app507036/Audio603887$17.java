package com.mivorio.dev528355.app507036;

final class Audio603887$17
    implements TrackInfoListener
{

    Audio603887$17(Audio603887 audio603887, AudioItem audioitem)
    {
        owner = audio603887;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackinfo still shows dialog 2, with blank artist, album and year. Title and
        // description always come from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        // Set only after every field is filled, just before the dialog is shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio603887 owner;
    final AudioItem item;
}
