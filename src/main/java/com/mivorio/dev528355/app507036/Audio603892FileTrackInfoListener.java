/*
 * Track-info callback for one item on an Audio603892 screen. It combines the lookup result with
 * the item's title and description, refreshes the labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603892FileTrackInfoListener implements TrackInfoListener {

	final private AudioItem item;
	final private Audio603892 owner;
	
	Audio603892FileTrackInfoListener(Audio603892 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Removes dialog 3, fills the track info fields, then shows dialog 2.
		owner.removeDialog(3);
		// Reset before the assignments below, so none of them is lost.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of keeping earlier values.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank, whether info was null or not.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackLabels();
		// Set only after every field holds this item's value, just before the dialog is prepared
		// and shown.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
	
}
