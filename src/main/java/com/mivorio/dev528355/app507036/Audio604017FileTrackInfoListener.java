/*
 * Success callback for an Audio604017 file lookup. It resets the owner's track fields, takes the
 * title and description from the captured track and artist, album and year from the TrackInfo when
 * present, then refreshes the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604017FileTrackInfoListener implements TrackInfoListener
{
	Audio604017FileTrackInfoListener(Audio604017 owner, AudioItem track)
	{
		this.track = track;
		this.owner = owner;
	}

	final AudioItem track;
	final Audio604017 owner;
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		
		// The title comes from the track, so it is shown even when info is null.
		owner.trackInfoTitle = this.track.title;
		// With no info, artist, album and year are set to empty strings so nothing from an earlier
		// track is shown.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		// Views are refreshed and the flag set before the dialog is prepared and shown.
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
