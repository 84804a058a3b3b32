package com.mivorio.dev528355.app507036;

final class Audio604043$18 implements Runnable {

	@Override
	public final void run() {
			outer.removeDialog(3);
			// Display the description info instead
			Audio604043.access$4900(outer);
			// Fills the same fields as the track info callback, but access$5100 runs before the
			// fields are set rather than after.
			Audio604043.access$5100(outer);
			outer.infoTitle = val$item.title;
			outer.infoArtist = "";
			outer.infoTrackTitle = "";
			outer.infoAlbum = "";
			outer.infoComment = "";
			outer.infoDescription = val$item.description;
			Audio604043.access$4700(outer);
			outer.infoDialogRequested = true;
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
