/*
 * Runnable bound to one Audio604005 activity and one AudioItem. When run, it swaps dialog 3 for
 * dialog 2, filling only the item's title and description and blanking the other info fields.
 */
package com.mivorio.dev528355.app507036;

final class Audio604005FallbackTrackInfoRunnable
implements Runnable {

	final Audio604005 activity;
	final AudioItem item;

	Audio604005FallbackTrackInfoRunnable(Audio604005 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows track info for item from its own title and description only, with artist, album,
		// year and shoutcast fields cleared.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are assigned;
		// Audio604005FileTrackInfoListener calls it only after filling them.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// updateTrackLabels runs only once all six fields hold their final values.
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
