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
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// Every field is reset on each call so values from an earlier item never show with this
		// one.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoTrackTitle = info.title;
			owner.trackInfoAlbum = info.album;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoTrackTitle = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackLabels();
		// The dialog is shown only after all fields are set and showingTrackInfo is true.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
