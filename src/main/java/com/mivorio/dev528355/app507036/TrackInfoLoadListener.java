/*
 * Handles a track-info result for one AudioItem by filling the owner's track fields. The title and
 * description always come from the item; artist, album and year come from the info, or are empty
 * strings when it is null; the shoutcast field is cleared. It then dismisses dialog 3, updates the
 * labels, marks the info as showing, and prepares and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoLoadListener implements TrackInfoListener {
	final AudioItem item;
	final Audio603939 owner;

	TrackInfoLoadListener(Audio603939 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
