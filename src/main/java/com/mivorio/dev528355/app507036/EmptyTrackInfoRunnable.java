package com.mivorio.dev528355.app507036;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio603825 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Audio603825 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio603825.access$4900(owner);
		Audio603825.access$5100(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoDescription = "";
		owner.infoLocation = item.location;
		Audio603825.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
