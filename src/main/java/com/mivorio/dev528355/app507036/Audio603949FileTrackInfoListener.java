/*
 * Success path of Audio603949's track-info lookup for one AudioItem. It calls access$4900, then
 * writes the item's title and URL and the TrackInfo's artist, album and genre into the activity's
 * info fields. After that it calls access$4700, sets showTrackInfo, calls access$5100 and shows
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev528355.app507036;

final class Audio603949FileTrackInfoListener
    implements TrackInfoListener
{

    final Audio603949 activity;
    final AudioItem item;

    Audio603949FileTrackInfoListener(Audio603949 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled. All fields are set before
        // showDialog(2), so the dialog reads current values. A null trackinfo gives empty artist,
        // album and genre.
        activity.removeDialog(activity.DIALOG_GETTING_TRACK_INFO);
        Audio603949.access$4900(activity);
        activity.infoTitle = item.title;
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoDescription = "";
        // The URL always comes from the item, whether or not a TrackInfo was given.
        activity.infoUrl = item.url;
        Audio603949.access$4700(activity);
        activity.showTrackInfo = true;
        Audio603949.access$5100(activity);
        activity.showDialog(activity.DIALOG_TRACK_INFO);
    }
}
