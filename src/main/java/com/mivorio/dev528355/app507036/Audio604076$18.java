package com.mivorio.dev528355.app507036;

/**
 * Fallback with no track info; it ends in the same state as a null result.
 */
final class Audio604076$18 implements Runnable {
	final Audio604076 owner;
	
	final AudioItem item;
	
	Audio604076$18(Audio604076 parent, AudioItem item)
	{
		this.owner = parent;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Stops the task before filling the fields.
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

}
