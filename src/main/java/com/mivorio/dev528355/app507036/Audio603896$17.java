package com.mivorio.dev528355.app507036;

final class Audio603896$17 implements TrackInfoListener {
	private final Audio603896 owner;
	private final AudioItem item;

	Audio603896$17(final Audio603896 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissTrackProgressDialog();
		// Clear out the old values just in case
		owner.trackTitle = item.title;
		// A null trackInfo blanks artist, album and genre, so values from the previous track never
		// remain.
		if ((trackInfo != null)) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		// The path and URL are set before extractThumb and before trackInfoReady becomes true.
		owner.trackImagePath = "";
		owner.trackUrl = item.url;
		owner.extractThumb();
		owner.trackInfoReady = true;
		owner.showPlayerScreen();
		owner.showDialog(2);
	}

}
