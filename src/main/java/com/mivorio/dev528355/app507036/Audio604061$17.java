package com.mivorio.dev528355.app507036;

final class Audio604061$17 implements TrackInfoListener {
	final AudioItem item;

	Audio604061$17(Audio604061 audio604061, AudioItem audioitem) {
		owner = audio604061;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.infoTitle = item.title;
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.setPlayButton();
		// Marked ready before the views are refreshed and dialog 2 is shown.
		owner.trackInfoReady = true;
		owner.initiateActiveTrackViews();
		owner.showDialog(2);
	}

	final Audio604061 owner;
}
