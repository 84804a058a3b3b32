/*
 * Fallback runnable for Audio604118 that opens dialog 2 for the captured item without any
 * TrackInfo. Artist, album, year and shoutcast are blank, while title and description come from
 * the item.
 */
package com.mivorio.dev528355.app507036;

final class Audio604118FallbackTrackInfoRunnable implements Runnable
{
	final AudioItem audioItem;
	final Audio604118 activity;

	Audio604118FallbackTrackInfoRunnable(Audio604118 mainactivity, AudioItem audioitem)
	{
		activity = mainactivity;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows only title and description. Unlike Audio604118FileTrackInfoListener, prepareTrackInfoDialog runs
		// before the fields are set.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackLabels();
		// showingTrackInfo is set only after the labels are updated, just before dialog 2 is
		// requested.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
