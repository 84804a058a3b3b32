package com.mivorio.dev528355.app507036;

// Fills in the track info dialog from the looked-up info and shows it
final class Audio604063$17
   implements TrackInfoListener
{

    Audio604063$17(Audio604063 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio604063.access$4900(audio);
        audio.trackTitle = item.title;
        // With no info, artist, album and year are set to empty strings, so values from an earlier
        // track are not shown.
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio604063.access$4700(audio);
        // The flag is set before showDialog(2) is called.
        audio.trackInfoReady = true;
        Audio604063.access$5100(audio);
        audio.showDialog(2);
    }

    final Audio604063 audio;
    final AudioItem item;
}
