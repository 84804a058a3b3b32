package com.mivorio.dev528355.app507036;

final class Audio603836$17 implements TrackInfoListener {
	final Audio603836 owner;
	final AudioItem item;

	Audio603836$17(Audio603836 audioPlayer, AudioItem audioItem) {
		owner = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio603836.access$4900(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio603836.access$4700(owner);
		// This is set after the info fields are filled and before dialog 2 is shown.
		owner.trackInfoReady = true;
		Audio603836.access$5100(owner);
		owner.showDialog(2);
	}
}
