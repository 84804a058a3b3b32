package com.mivorio.dev528355.app507036;

/**
 * When track info arrives, this closes dialog 3, fills the track fields, and opens dialog 2.
 */
final class Audio604045$17 implements TrackInfoListener
{

    final Audio604045 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio604045.access$4900(activity);
        activity.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left empty.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio604045.access$4700(activity);
        // The ready flag and all fields are set before showDialog(2) runs.
        activity.trackInfoReady = true;
        Audio604045.access$5100(activity);
        activity.showDialog(2);
    }

    Audio604045$17(Audio604045 audio604045, AudioItem audioitem)
    {
        activity = audio604045;
        item = audioitem;
    }
}
