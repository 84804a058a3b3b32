/*
 * Shows the track-info dialog with only the item's title and description and blanks every other
 * field. Unlike TrackInfoReadyListener, it prepares the dialog before the fields are filled.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoResetRunnable implements Runnable {

	final Audio603885 owner;
	final AudioItem item;
	
	TrackInfoResetRunnable(Audio603885 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackLabels();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
