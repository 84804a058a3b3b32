/*
 * Fills the Audio604097 track info fields from a track info result for one item and shows dialog 2
 * in place of dialog 3.
 */
package com.mivorio.dev528355.app507036;

final class Audio604097TrackInfoLoadedListener implements TrackInfoListener {
	final private Audio604097 activity;
	final private AudioItem item;

	Audio604097TrackInfoLoadedListener(final Audio604097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year, so the title
		// and description are always shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
