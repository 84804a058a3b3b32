/*
 * Runnable that shows the Audio604097 track info dialog without a track info result, using only
 * the item's title and description and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev528355.app507036;

final class Audio604097ShowTrackInfoRunnable implements Runnable {
	final private Audio604097 activity;
	final private AudioItem item;

	Audio604097ShowTrackInfoRunnable(final Audio604097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
		// All fields and the flag are set before this call.
		activity.showDialog(2);
	}
}
