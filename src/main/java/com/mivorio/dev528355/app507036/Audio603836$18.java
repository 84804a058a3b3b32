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
		owner.resetTrackInfo();
		// Unlike the track-info path, prepareTrackInfoDialog runs here before the info fields and
		// showingTrackInfo are set.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
