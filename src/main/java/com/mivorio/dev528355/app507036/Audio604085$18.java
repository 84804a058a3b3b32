package com.mivorio.dev528355.app507036;

final class Audio604085$18 implements Runnable {
	final Audio604085 activity;
	final AudioItem item;

	Audio604085$18(Audio604085 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the dialog with only the item's own title and description, leaving every other
		// field blank.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
