package com.mivorio.dev528355.app507036;

final class Audio603818$17 implements TrackInfoListener {
	final Audio603818 owner;
	final AudioItem item;

	Audio603818$17(Audio603818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio603818.access$4900(owner);
		owner.infoName = item.name;
		// Every field is reset on each call so values from an earlier item never show with this
		// one.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoTitle = info.title;
			owner.infoAlbum = info.album;
		} else {
			owner.infoArtist = "";
			owner.infoTitle = "";
			owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio603818.access$4700(owner);
		// The dialog is shown only after all fields are set and trackInfoReady is true.
		owner.trackInfoReady = true;
		Audio603818.access$5100(owner);
		owner.showDialog(2);
	}
}
