/*
 * Takes a looked-up TrackInfo for one item and shows it in dialog 2 of the activity it was built
 * with. Title and description come from the item; artist, album and year come from the result, or
 * are empty when the result is null. After the fields are set, it refreshes the labels, sets
 * showingTrackInfo, and then prepares and shows the dialog.
 */
package com.mivorio.dev528355.app507036;

final class Audio603927FileTrackInfoListener implements TrackInfoListener {
	final Audio603927 activity;
	final AudioItem item;

	Audio603927FileTrackInfoListener(Audio603927 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		// Cleared first, so no field from a previous track survives.
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always blank here, whatever the track info holds. The description always comes from the
		// item.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Views are refreshed from the fields before the dialog is prepared and shown.
		this.activity.updateTrackLabels();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
