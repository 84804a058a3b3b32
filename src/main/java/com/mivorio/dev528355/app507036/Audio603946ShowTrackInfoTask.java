/*
 * Fallback runnable for Audio603946 that shows the track-info dialog without fetched details. It
 * uses the GETTING_TRACK_INFO_DIALOG_ID and TRACK_INFO_DIALOG_ID constants rather than numeric
 * ids.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked.
 */
final class Audio603946ShowTrackInfoTask implements Runnable {
	final Audio603946 owner;
	final AudioItem item;
	
	Audio603946ShowTrackInfoTask(final Audio603946 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio603946.GETTING_TRACK_INFO_DIALOG_ID);
		owner.resetTrackInfo();

		// The display is refreshed before the fields are set, unlike in TrackInfoLoadListener.
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackLabels();

		// showingTrackInfo is set only after the labels are updated, just before the dialog is
		// shown, the same as in the listener path.
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio603946.TRACK_INFO_DIALOG_ID);

	}

}
