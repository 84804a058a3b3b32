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
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left empty.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoGenre = trackinfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        // The ready flag and all fields are set before showDialog(2) runs.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio604045$17(Audio604045 audio604045, AudioItem audioitem)
    {
        activity = audio604045;
        item = audioitem;
    }
}
