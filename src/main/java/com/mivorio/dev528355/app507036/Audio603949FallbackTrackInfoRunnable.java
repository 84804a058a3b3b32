/*
 * Runnable used when Audio603949 has no track details for an item. It removes the
 * DIALOG_GETTING_TRACK_INFO dialog, calls the activity's access methods, fills the title and URL
 * from the item and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev528355.app507036;

final class Audio603949FallbackTrackInfoRunnable
    implements Runnable
{

    final Audio603949 activity;
    final AudioItem item;

    Audio603949FallbackTrackInfoRunnable(Audio603949 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as the TrackInfoListener path but without track details. Artist, album,
        // genre and description are always empty here.
        activity.removeDialog(activity.DIALOG_GETTING_TRACK_INFO);
        Audio603949.access$4900(activity);
        // access$5100 runs here before the fields are filled, while
        // Audio603949FileTrackInfoListener calls it after showTrackInfo is set; keep each path's
        // order when editing either one.
        Audio603949.access$5100(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoDescription = "";
        activity.infoUrl = item.url;
        Audio603949.access$4700(activity);
        activity.showTrackInfo = true;
        activity.showDialog(activity.DIALOG_TRACK_INFO);
    }
}
