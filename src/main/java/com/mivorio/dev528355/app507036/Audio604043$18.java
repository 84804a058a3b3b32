package com.mivorio.dev528355.app507036;

final class Audio604043$18 implements Runnable {

	@Override
	public final void run() {
			outer.removeDialog(3);
			// Display the description info instead
			outer.resetTrackInfo();
			// Fills the same fields as the track info callback, but prepareTrackInfoDialog runs before the
			// fields are set rather than after.
			outer.prepareTrackInfoDialog();
			outer.trackInfoTitle = val$item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoTrackTitle = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = val$item.description;
			outer.updateTrackLabels();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
	}
	
	final Audio604043 outer;
	
	final AudioItem val$item;
	
	Audio604043$18(Audio604043 m, AudioItem audioitem)
	{
		outer = m;
		val$item = audioitem;
	}
}
