package com.mivorio.dev528355.app507036;

final class TrackInfoRunnable implements Runnable
{
	final Audio603900 outer; final AudioItem item;

	TrackInfoRunnable(Audio603900 activity, AudioItem audioItem) { outer = activity; item = audioItem; }

	public void run()
	{
		outer.removeDialog(3);

		outer.resetTrackInfo();

		// The dialog is prepared here before the fields are filled; only title and description come
		// from the item.
		outer.prepareTrackInfoDialog();

		// Save the track info
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;

		// Show the dialog
		outer.showDialog(2);
	} }
