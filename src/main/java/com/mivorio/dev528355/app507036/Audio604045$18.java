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
        Audio604045.access$4900(activity);
        Audio604045.access$5100(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio604045.access$4700(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    Audio604045$18(Audio604045 audio604045, AudioItem audioitem)
    {
        activity = audio604045;
        item = audioitem;
       
    }
}
