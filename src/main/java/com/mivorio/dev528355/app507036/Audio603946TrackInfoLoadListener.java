/*
 * Success path of Audio603946's track-info lookup. When the TrackInfo arrives for the captured
 * item, it fills the owner's fields, refreshes the labels, and swaps the
 * GETTING_TRACK_INFO_DIALOG_ID dialog for TRACK_INFO_DIALOG_ID.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fills the owner's track info fields and swaps dialog 3 for dialog 2.
 */
final class Audio603946TrackInfoLoadListener implements TrackInfoListener {
	final Audio603946 owner;
	final AudioItem item;
	
	Audio603946TrackInfoLoadListener(final Audio603946 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(Audio603946.GETTING_TRACK_INFO_DIALOG_ID);
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast and description never come from the TrackInfo here: shoutcast is blanked and
		// description is the item's own.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackLabels();
		
		owner.showingTrackInfo = true;
		// Unlike Audio603946ShowTrackInfoTask, prepareTrackInfoDialog runs only after the fields
		// and the flag are set.
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(Audio603946.TRACK_INFO_DIALOG_ID);
	}

}
