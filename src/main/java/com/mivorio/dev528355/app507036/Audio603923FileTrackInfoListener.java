/*
 * Listener that turns one lookup result for one item into dialog 2 on Audio603923. It resets the
 * activity's fields, refills them from the result and the item, updates the labels, raises the
 * showing flag, then prepares and shows the dialog.
 */
package com.mivorio.dev528355.app507036;

final class Audio603923FileTrackInfoListener implements TrackInfoListener {
    final Audio603923 activity;

    final AudioItem item;

    Audio603923FileTrackInfoListener (Audio603923 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track never carry
        // over.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every path, whether or not a result arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are updated before the state is reset and before the dialog shows.
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
