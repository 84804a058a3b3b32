/*
 * Fallback for an Audio603892 screen. It fills the track-info fields from one item's title and
 * description only, then opens dialog 2 without any lookup result.
 */
package com.mivorio.dev528355.app507036;

final class Audio603892FallbackTrackInfoRunnable implements Runnable {

	final private AudioItem item;
	final private Audio603892 owner;

	Audio603892FallbackTrackInfoRunnable(Audio603892 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
		
	}
	
	@Override
	public final void run() {
		// Only the item's title and description are used here. Artist, album, year and shoutcast
		// are blanked before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// This runs after the reset but before any field is set. Audio603892FileTrackInfoListener
		// calls it only after the fields are filled.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
