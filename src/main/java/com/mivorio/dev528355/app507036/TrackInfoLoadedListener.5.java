package com.mivorio.dev528355.app507036;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final private Audio604097 activity;
	final private AudioItem item;

	TrackInfoLoadedListener(final Audio604097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.invalidateTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.enableTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.updateTrackInfo();
		activity.showDialog(2);
	}
}
