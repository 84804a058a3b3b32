package com.mivorio.dev528355.app507036;

final class TrackInfoResultHandler implements TrackInfoListener
{
	final Audio603900 outer; final AudioItem item;

	TrackInfoResultHandler(Audio603900 activity, AudioItem audioItem) { outer = activity; item = audioItem; }

	public void onTrackInfo(TrackInfo trackInfo)
	{
		// The dialog is removed and the download thread stopped before the track fields are
		// filled.
		outer.removeDialog(3);

		outer.stopDownloadThread();

		// Save the track info
		outer.trackTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else
		{
			// A null trackInfo clears artist, album and year, so no values from the previous track
			// remain on display.
			outer.trackArtist = outer.trackAlbum = outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.refreshTrackInfoDisplay();
		outer.showingTrackInfo = true;

		outer.initDialogProgress();

		// Show the dialog
		outer.showDialog(2);
	}
}
