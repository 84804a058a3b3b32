/*
 * Callback for when track details arrive: it resets the owner's track-info fields and fills them
 * from the item and the TrackInfo, then refreshes the labels and shows the info dialog. A null
 * TrackInfo leaves artist, album and year blank.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio603885 owner;
	final AudioItem item;

	TrackInfoReadyListener(Audio603885 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = this.item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackLabels();
		owner.trackInfoShowing = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
