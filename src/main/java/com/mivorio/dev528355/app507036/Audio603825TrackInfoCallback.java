/*
 * Track-info callback for one AudioItem on an Audio603825 activity. It removes dialog 3, resets
 * and refills the fields, then shows dialog 2. Artist, album and genre come from the result when
 * it is non-null and are blanked otherwise.
 */
package com.mivorio.dev528355.app507036;

final class Audio603825TrackInfoCallback implements TrackInfoListener {
	final Audio603825 owner;
	final AudioItem item;

	Audio603825TrackInfoCallback(final Audio603825 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// The description is always blank here, and the item's uri fills trackInfoUrl instead.
		owner.trackInfoDescription = "";
		owner.trackInfoUrl = item.uri;
		owner.updateTrackLabels();
		// The flag is set before dialog 2 is shown, after dialog 3 has been removed.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
