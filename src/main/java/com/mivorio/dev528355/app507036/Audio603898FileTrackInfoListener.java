/*
 * Lookup callback for Audio603898, bound to one item. It merges the item's title and description
 * with the returned artist, album and year, refreshes the labels and then shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603898FileTrackInfoListener implements TrackInfoListener {

	final Audio603898 activity;
	final AudioItem item;

	Audio603898FileTrackInfoListener(Audio603898 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. resetTrackInfo runs first and only drops the
		// finished lookup task; every field below is then filled anew.
		activity.removeDialog(3);
		activity.resetTrackInfo();

        activity.trackTitle = item.title;
		// Without track info the artist, album and year are blank, not stale.
		if (trackInfo != null)
		{
	        activity.trackArtist = trackInfo.artist;
	        activity.trackAlbum = trackInfo.album;
	        activity.trackYear = trackInfo.year;
		}
		else
		{
	        activity.trackArtist = "";
	        activity.trackAlbum = "";
	        activity.trackYear = "";
		}
        activity.trackShoutcast = "";
        // The description always comes from the item, so it is filled even when trackInfo is null.
        activity.trackDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        // Runs only after every field and the showingTrackInfo flag have been set.
        activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
