/*
 * Applies the result of a track-info lookup for one AudioItem to its Audio603811 activity. It
 * removes dialog 3, resets and refills the fields, updates the labels and shows dialog 2. Title
 * and description always come from the item. Artist, album and year come from the result when it
 * is non-null.
 */
package com.mivorio.dev528355.app507036;

final class Audio603811FileTrackInfoListener implements TrackInfoListener {
	final com.mivorio.dev528355.app507036.Audio603811 activity;

	final com.mivorio.dev528355.app507036.AudioItem item;

	Audio603811FileTrackInfoListener(com.mivorio.dev528355.app507036.Audio603811 activity, com.mivorio.dev528355.app507036.AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfoResult) {
		// cancel "retrieving" popup
		this.activity.removeDialog(3);

		// Clear displayed track info
		this.activity.resetTrackInfo();

		// display results
		this.activity.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so no values from a previously shown track
		// remain.
		if (trackInfoResult != null) {
			this.activity.trackInfoArtist = trackInfoResult.artist;
			this.activity.trackInfoAlbum = trackInfoResult.album;
			this.activity.trackInfoYear = trackInfoResult.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Fields are refreshed before showDialog(2), so the dialog opens with this item's data.
		this.activity.updateTrackLabels();

		// and show the info!
		this.activity.showingTrackInfo = true;
		// Unlike the fallback runnable, this path calls prepareTrackInfoDialog only after every
		// field and showingTrackInfo have been set.
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
