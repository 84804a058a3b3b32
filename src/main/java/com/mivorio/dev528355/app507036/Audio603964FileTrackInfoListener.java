/*
 * Shows a TrackInfo lookup result for one item in dialog 2 of Audio603964. The item supplies title
 * and description. The result supplies artist, album and year, or they become empty strings when
 * it is null. Labels refresh before the dialog is prepared and shown.
 */
package com.mivorio.dev528355.app507036;

final class Audio603964FileTrackInfoListener implements TrackInfoListener
{
	final Audio603964 outer;
	final AudioItem item;


		Audio603964FileTrackInfoListener(final Audio603964 outer, final AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 goes away before any track field changes.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.trackTitle = this.item.title;

		// Without track info, artist, album and year are blanked so values from an earlier track
		// do not stay.
		if (trackInfo != null)
		{
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}

		// This path never has shoutcast data.
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackLabels();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		// All track fields are set before dialog 2 is shown so it displays the current values.
		this.outer.showDialog(2);
	}
}
