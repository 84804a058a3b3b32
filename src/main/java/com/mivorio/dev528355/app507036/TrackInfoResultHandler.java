package com.mivorio.dev528355.app507036;

final class TrackInfoResultHandler implements TrackInfoListener
{
	final Audio603900 outer; final AudioItem item;

	TrackInfoResultHandler(Audio603900 activity, AudioItem audioItem) { outer = activity; item = audioItem; }

	public void onTrackInfo(TrackInfo trackInfo)
	{
		// The dialog is removed and the track info reset before the track fields are
		// filled.
		outer.removeDialog(3);

		outer.resetTrackInfo();

		// Save the track info
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			// A null trackInfo clears artist, album and year, so no values from the previous track
			// remain on display.
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;

		outer.prepareTrackInfoDialog();

		// Show the dialog
		outer.showDialog(2);
	}
}
