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
		Audio603818.access$4900(owner);
		Audio603818.access$5100(owner);
		owner.infoName = item.name;
		owner.infoArtist = "";
		owner.infoTitle = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio603818.access$4700(owner);
		owner.trackInfoReady = true;
		// Shown only after the fields are filled and trackInfoReady is set.
		owner.showDialog(2);
	}
}
