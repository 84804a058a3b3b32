package com.mivorio.dev528355.app507036;

final class Audio603836$18 implements Runnable {
	final Audio603836 owner;
	final AudioItem item;

	Audio603836$18(Audio603836 audioPlayer, AudioItem audioItem) {
		owner = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio603836.access$4900(owner);
		// Unlike the track-info path, access$5100 runs here before the info fields and
		// trackInfoReady are set.
		Audio603836.access$5100(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio603836.access$4700(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
