package com.mivorio.dev528355.app507036;

final class Audio603835$17
    implements TrackInfoListener
{

    Audio603835$17(Audio603835 audio603835, AudioItem audioitem)
    {
        owner = audio603835;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with this track's details.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null track info clears artist, album and genre, so values from a previously shown track
        // never remain. The comment is always cleared.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoGenre = trackinfo.genre;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoUrl = item.uri;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio603835 owner;
    final AudioItem item;
}
