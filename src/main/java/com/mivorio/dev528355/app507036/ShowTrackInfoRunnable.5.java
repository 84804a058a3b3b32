package com.mivorio.dev528355.app507036;

final class ShowTrackInfoRunnable implements Runnable {
	final private Audio604097 activity;
	final private AudioItem item;

	ShowTrackInfoRunnable(final Audio604097 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.invalidateTrackInfo();
		activity.updateTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.enableTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
