/*
 * Callback bound to one Audio604005 activity and one AudioItem, called with that item's TrackInfo.
 * It closes dialog 3, resets the fields and refills them, then refreshes the labels. Finally it
 * sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604005FileTrackInfoListener implements
TrackInfoListener {

	final Audio604005 activity;
	final AudioItem item;

	Audio604005FileTrackInfoListener(Audio604005 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Fills the track info fields and reopens dialog 2. A null trackInfo leaves artist, album
		// and year blank. Title and description always come from item.
		activity.removeDialog(3);
		// The reset comes before every assignment, so it cannot clear the values written below.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked on both branches, even when trackInfo is present.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
    // prepareTrackInfoDialog runs after showingTrackInfo is set and the fields are filled, just
    // before showDialog(2).
    activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
