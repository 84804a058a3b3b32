/*
 * Fallback runnable for Audio603898, used when no lookup data is available. It fills the
 * activity's track fields from the item alone and sets showingTrackInfo before showing dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603898FallbackTrackInfoRunnable implements Runnable
{
	final Audio603898 activity;
	final AudioItem item;

	Audio603898FallbackTrackInfoRunnable(Audio603898 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public void run()
    {
        // Same result as a null track info: only the item's title and description are filled in,
        // and dialog 2 replaces dialog 3.
        activity.removeDialog(3);
        activity.resetTrackInfo();
		// Runs before the fields below are assigned, whereas Audio603898FileTrackInfoListener
		// calls it after them.
		activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
