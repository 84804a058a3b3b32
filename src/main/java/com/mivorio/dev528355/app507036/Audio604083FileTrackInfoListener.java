/*
 * Handles one item's track info result. It closes dialog 3 and resets, then takes the artist,
 * album and year from the info and the title and description from the item. Finally it updates the
 * labels, sets showingTrackInfo, and prepares and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604083FileTrackInfoListener implements TrackInfoListener {
	Audio604083FileTrackInfoListener(Audio604083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	/**
	 * Views are reset first. A null info leaves artist, album and year empty instead of showing
	 * the previous track's values. Title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		
		outer.resetTrackInfo();
		
		outer.trackInfoTitle = item.title;

		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Blank on both branches, because info never supplies a Shoutcast value.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		
		// Dialog 2 is shown only after the fields and views have been refreshed.
		outer.showDialog(2);
	}
	/** Reference to the Activity and AudioItem so callback can refer back to classes */
	private final Audio604083 outer;
	private final AudioItem item;
}
