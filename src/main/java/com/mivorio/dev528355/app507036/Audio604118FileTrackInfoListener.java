/*
 * Track-info callback for Audio604118 bound to one item; it rebuilds the activity's track fields
 * from the item and the optional TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604118FileTrackInfoListener implements TrackInfoListener
{
	final AudioItem audioItem;
	final Audio604118 activity;

	Audio604118FileTrackInfoListener(Audio604118 mainactivity, AudioItem audioitem)
	{
		activity = mainactivity;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown for this item.
		activity.removeDialog(3);
		// The reset comes before the assignments, so none of the new values is cleared.
		activity.resetTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year blank rather than left
		// from the previous item.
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
		// Shoutcast is always blank and the description is taken from the item on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
		// prepareTrackInfoDialog runs after all fields and showingTrackInfo are set.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
