/*
 * Shows Audio604068's track-info dialog for an AudioItem when no lookup result exists, in place of
 * dialog 3. run fills title and description from the item, blanks the rest, refreshes the labels
 * and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Needs only the AudioItem. Every other label field is reset to empty, so nothing from a previous
 * lookup remains.
 */
final class Audio604068FallbackTrackInfoRunnable implements Runnable {
    
	final Audio604068 activity;
	final AudioItem item;
	
	Audio604068FallbackTrackInfoRunnable(Audio604068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// shows the track info dialog without artist, album and year
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// prepareTrackInfoDialog runs here before any field is assigned.
		// Audio604068FileTrackInfoListener calls it only after showingTrackInfo is set.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
