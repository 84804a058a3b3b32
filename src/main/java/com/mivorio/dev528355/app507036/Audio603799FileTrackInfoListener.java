/*
 * Callback that turns one item's tag lookup into dialog 2: it removes dialog 3, resets and fills
 * the activity's trackInfo fields, refreshes the labels, sets showingTrackInfo, then prepares and
 * shows the dialog.
 */
package com.mivorio.dev528355.app507036;

/**
 * Closes dialog 3, fills the track info fields and opens dialog 2.
 */
final class Audio603799FileTrackInfoListener
    implements TrackInfoListener
{

    Audio603799FileTrackInfoListener(Audio603799 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Title and description always come from the item, never from the tags.
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year are blanked so values from
        // an earlier track don't show.
        if (trackinfo != null)
        {
            // Tag fields are copied without a null check of their own.
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        // Runs after the fields and labels are set, so the dialog is prepared from this track's
        // values.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio603799 outer;
    final AudioItem item;
}
