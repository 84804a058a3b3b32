/*
 * Handles Audio604049's no-info case, writing straight into that activity's trackTitle,
 * trackArtist, trackAlbum, trackYear, trackShoutcast and trackDescription fields between removing
 * dialog 3 and showing dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows dialog 2 with only the item's title and description, leaving every looked-up field blank.
 */
final class Audio604049FallbackTrackInfoRunnable implements Runnable
{
    final Audio604049 activity;
    final AudioItem item;

    Audio604049FallbackTrackInfoRunnable(Audio604049 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike the listener
        // path.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackLabels();
        // Set after updateTrackLabels and just before showDialog(2), so the flag is already true
        // when the dialog opens.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
