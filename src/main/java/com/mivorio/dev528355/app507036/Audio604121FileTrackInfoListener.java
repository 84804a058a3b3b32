/*
 * Track-info callback for Audio604121 bound to one item. It resets the activity's track fields,
 * refills them from the item and from the TrackInfo if present, updates the labels and opens
 * dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604121FileTrackInfoListener implements TrackInfoListener { final AudioItem item; final Audio604121 activity;

	Audio604121FileTrackInfoListener(Audio604121 audio, AudioItem item) { this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null trackInfo still shows the dialog with
		// the item's title and description and blank artist, album and year.
		this.activity.removeDialog(3);
		// The reset precedes every assignment, so it cannot clear the new values.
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
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackLabels();
		this.activity.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs only after all fields and showingTrackInfo are set.
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
