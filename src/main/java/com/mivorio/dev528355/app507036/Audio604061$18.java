package com.mivorio.dev528355.app507036;

final class Audio604061$18 implements Runnable {
	final AudioItem item;

	Audio604061$18(Audio604061 audio604061, AudioItem audioitem) {
		owner = audio604061;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio604061 owner;
}
