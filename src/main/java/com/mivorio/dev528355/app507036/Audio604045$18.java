package com.mivorio.dev528355.app507036;

/**
 * This path has no track info: it fills the same fields as the info path, with artist, album and
 * genre empty.
 */
final class Audio604045$18 implements Runnable
{

    final Audio604045 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio604045$18(Audio604045 audio604045, AudioItem audioitem)
    {
        activity = audio604045;
        item = audioitem;
       
    }
}
