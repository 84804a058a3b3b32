package com.mivorio.dev528355.app507036;

final class TrackInfoRunnable implements Runnable
{
	final Audio603900 outer; final AudioItem item;

	TrackInfoRunnable(Audio603900 activity, AudioItem audioItem) { outer = activity; item = audioItem; }

	public void run()
	{
		outer.removeDialog(3);

		outer.stopDownloadThread();

		// Progress is reset here before the fields are filled; only title and description come
		// from the item.
		outer.initDialogProgress();

		// Save the track info
		outer.trackTitle = item.title;
		outer.trackArtist = outer.trackAlbum = outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.refreshTrackInfoDisplay();
		outer.showingTrackInfo = true;

		// Show the dialog
		outer.showDialog(2);
	} }
