package com.mivorio.dev528355.app507036;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio603825 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio603825 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio603825.access$4900(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoDescription = "";
		owner.infoLocation = item.location;
		Audio603825.access$4700(owner);
		// The flag is set before dialog 2 is shown, after dialog 3 has been removed.
		owner.showingTrackInfo = true;
		Audio603825.access$5100(owner);
		owner.showDialog(2);
	}

}
