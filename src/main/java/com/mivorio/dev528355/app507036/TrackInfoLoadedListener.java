/*
 * Shows fetched track info for one AudioItem in the activity's track-info dialog. The title and
 * description come from the item, and artist, album and year come from the result. The dialog is
 * prepared after the fields are set.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio603823 activity;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio603823 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: waiting dialog, dialog 2: track info dialog
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with those three fields blank.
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
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
