/*
 * Shows the track-info dialog for an AudioItem using only the item's own title and description. It
 * clears artist, album, year and the shoutcast field, and prepares the dialog before filling the
 * fields.
 */
package com.mivorio.dev528355.app507036;

final class ShowTrackInfoTask implements Runnable {
	final Audio603823 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio603823 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: waiting dialog, dialog 2: track info dialog
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackLabels();
		// The flag is set before showDialog so the activity knows the dialog is up.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
