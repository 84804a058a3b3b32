/*
 * A Runnable bound to one Audio603811 activity and one AudioItem. When run, it replaces the
 * activity's track-info fields with just the item's title and description and then opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603811FallbackTrackInfoRunnable implements java.lang.Runnable {
	final com.mivorio.dev528355.app507036.Audio603811 activity;

	final com.mivorio.dev528355.app507036.AudioItem item;
	Audio603811FallbackTrackInfoRunnable(com.mivorio.dev528355.app507036.Audio603811 activity, com.mivorio.dev528355.app507036.AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * Fallback that shows only the item's own title and description, with every metadata field
	 * blanked. The dialog is hidden before the fields are filled.
	 */
	@Override
	public final void run() {
		// Clear displayed track info
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// On this path prepareTrackInfoDialog runs straight after the reset, before any of the
		// fields below are assigned.
		this.activity.prepareTrackInfoDialog();

		// display limited results
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackLabels();

		// and show the info!
		this.activity.showingTrackInfo = true;
		// By the time dialog 2 is requested, showingTrackInfo is already true and the labels have
		// been updated.
		this.activity.showDialog(2);
	}
}
