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
		owner.resetTrackState();
		// Stops the task before filling the fields.
		owner.stopTrackInfoTask();
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.comment = "";
		owner.description = item.description;
		owner.updateTrackView();
		owner.hasTrackInfo = true;
		owner.showDialog(2);
	}

}
