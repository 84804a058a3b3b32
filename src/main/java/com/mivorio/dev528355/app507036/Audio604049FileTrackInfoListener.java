/*
 * Audio604049 receives its lookup results through this listener, which holds that activity and the
 * item being looked up; each onTrackInfo call overwrites the activity's track fields for that
 * item.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fills the track fields from the lookup and shows dialog 2 after closing dialog 3. Title and
 * description always come from the item.
 */
final class Audio604049FileTrackInfoListener implements TrackInfoListener
{
    final Audio604049 activity;
    final AudioItem item;

    Audio604049FileTrackInfoListener(Audio604049 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        // resetTrackInfo runs before any field is written, so each assignment below takes
        // precedence.
        this.activity.resetTrackInfo();
        this.activity.trackTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            // This screen shows the result's year, not a genre.
            this.activity.trackYear = trackInfo.year;
        }
        else
        {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackLabels();
        this.activity.showingTrackInfo = true;
        // Called once the fields and the flag are set, the reverse of the fallback runnable's
        // order.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
