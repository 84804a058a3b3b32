package com.mivorio.dev528355.app507036;

final class Audio603896$18 implements Runnable {
	private final Audio603896 owner;
	private final AudioItem item;

	Audio603896$18(final Audio603896 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		// Clear out the old values just in case
		owner.trackInfoTitle = item.title;
		// No track info is available on this path, so only the title and URL come from the item
		// and the other fields are blanked.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoUrl = item.uri;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
