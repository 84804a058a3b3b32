/*
 * Runnable that shows dialog 2 for one item when no fetched info is available. It closes dialog 3
 * and clears the track fields, then fills only the title and description from the item.
 */
package com.mivorio.dev528355.app507036;

final class Audio603915FallbackTrackInfoRunnable implements Runnable {
	final Audio603915 audio;
	final AudioItem item;
	
	Audio603915FallbackTrackInfoRunnable(Audio603915 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// The dialog is prepared right after the reset, before any field below is written.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
