/*
 * Runnable that shows dialog 2 for an item without any tag lookup, first removing dialog 3 and
 * writing the activity's shared trackInfo fields. Unlike the file listener, it runs
 * prepareTrackInfoDialog before those fields are written.
 */
package com.mivorio.dev528355.app507036;

/**
 * Opens the track info dialog with only the item's title and description. Every looked-up field is
 * blanked so nothing carries over from an earlier track.
 */
final class Audio603799FallbackTrackInfoRunnable
    implements Runnable
{

    Audio603799FallbackTrackInfoRunnable(Audio603799 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        // removeDialog drops dialog 3 from the activity's managed dialogs rather than just hiding
        // it.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio603799 outer;
    final AudioItem item;
}
