/*
 * Shows dialog 2 on Audio603939 for an item with no lookup result. It closes dialog 3, resets and
 * prepares the info state, copies title and description from the item, blanks the other fields,
 * refreshes the labels and raises showingTrackInfo.
 */
package com.mivorio.dev528355.app507036;

final class Audio603939ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio603939 owner;

	Audio603939ShowTrackInfoRunnable(Audio603939 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with no lookup. Unlike TrackInfoLoadListener,
		// the layout is refreshed before the fields are set.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
