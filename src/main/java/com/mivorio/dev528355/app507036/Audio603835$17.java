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
        Audio603835.access$4900(owner);
        owner.dialogTitle = item.title;
        // Null track info clears artist, album and genre, so values from a previously shown track
        // never remain. The comment is always cleared.
        if(trackinfo != null)
        {
            owner.dialogArtist = trackinfo.artist;
            owner.dialogAlbum = trackinfo.album;
            owner.dialogGenre = trackinfo.genre;
        } else
        {
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
            owner.dialogGenre = "";
        }
        owner.dialogComment = "";
        owner.dialogLocation = item.location;
        Audio603835.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio603835.access$5100(owner);
        owner.showDialog(2);
    }

    final Audio603835 owner;
    final AudioItem item;
}
