package com.mivorio.dev528355.app507036;

/**
 * Listener receiving retrieved track info and showing it in the track info dialog.
 */
    final class Audio604059$17
    implements TrackInfoListener
{
       

    Audio604059$17(Audio604059 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
    final Audio604059 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoUrl = item.uri;
        // A null result leaves the title, artist and album empty instead of keeping values from an
        // earlier track.
        if(trackinfo != null)
        {
            owner.trackInfoTitle = trackinfo.title;
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
        } else
        {
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        // The comment is always cleared, and the description always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        // The ready flag is set before showDialog(2), so the dialog sees finished fields.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
