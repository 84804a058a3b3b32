/*
 * Opens track-info dialog 2 for an item when there is no lookup result. It closes dialog 3, resets
 * and prepares the activity's info state, and fills the title and description from the item. Every
 * other field is left empty, then the labels are refreshed and the showing flag is set.
 */
package com.mivorio.dev528355.app507036;

final class Audio603927FallbackTrackInfoRunnable implements Runnable {
	final Audio603927 activity;
	final AudioItem item;

	Audio603927FallbackTrackInfoRunnable(Audio603927 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Used when no track info is available. Only the title and description come from the item,
		// and the rest is blanked.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled, whereas the file listener
		// prepares it after updateTrackLabels.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Views are refreshed after the fields are set and before dialog 2 is shown.
		this.activity.updateTrackLabels();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
