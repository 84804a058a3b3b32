package com.mivorio.dev528355.app507036;

final class Audio603818$18 implements java.lang.Runnable {

	final Audio603818 owner;
	final AudioItem item;

	Audio603818$18(Audio603818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as a null TrackInfo: only the item's name and description are filled in,
		// and the rest is blank.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoTrackTitle = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		// Shown only after the fields are filled and showingTrackInfo is set.
		owner.showDialog(2);
	}
}
