/*
 * Listener that turns one lookup result into the activity's track-info state. In order, it removes
 * dialog 3, resets and refills the fields from the result and the captured item, updates the
 * labels, raises the showing flag, and prepares and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fills the track info fields of the activity from the lookup result, then shows dialog 2.
 */
final class Audio603916FileTrackInfoListener implements TrackInfoListener
{
    final                           Audio603916 activity;
    final                           AudioItem item;

            @Override
            public final void onTrackInfo(TrackInfo trackinfo)
            {
                activity.removeDialog(3);
                // The reset runs before any assignment, so each field written below replaces
                // whatever the reset left.
                activity.resetTrackInfo();
                activity.trackInfoTitle = item.title;
                // A null result leaves artist, album and year as empty strings, never null.
                if(trackinfo != null)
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
                // The shoutcast field is always cleared.
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                // The labels are refreshed only after all six fields are set, so they see the
                // complete new values.
                activity.updateTrackLabels();
                activity.showingTrackInfo = true;
                activity.prepareTrackInfoDialog();
                // Dialog 2 is shown last, after every field is set.
                activity.showDialog(2);
            }

    Audio603916FileTrackInfoListener(Audio603916 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
