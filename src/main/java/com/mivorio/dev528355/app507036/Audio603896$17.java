package com.mivorio.dev528355.app507036;

final class Audio603896$17 implements TrackInfoListener {
	private final Audio603896 owner;
	private final AudioItem item;

	Audio603896$17(final Audio603896 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Clear out the old values just in case
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and genre, so values from the previous track never
		// remain.
		if ((trackInfo != null)) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// The path and URL are set before updateTrackLabels and before showingTrackInfo becomes true.
		owner.trackInfoShoutcast = "";
		owner.trackInfoUrl = item.uri;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
