/*
 * Turns a finished track lookup for one AudioItem into Audio604068's info dialog. onTrackInfo
 * takes artist, album and year from the result and title and description from the item, then
 * refreshes the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604068FileTrackInfoListener implements TrackInfoListener {
    
	final Audio604068 activity;
	final AudioItem item;
	
	Audio604068FileTrackInfoListener(Audio604068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is dismissed and the finished lookup dropped before dialog 2 opens.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null track clears artist, album and year so values from an earlier lookup are not
		// shown.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked whether or not a result arrived, because the result supplies no
		// value for it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackLabels();
		// Set before prepareTrackInfoDialog and showDialog run, so the flag is already true when
		// both are called.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}	
}
