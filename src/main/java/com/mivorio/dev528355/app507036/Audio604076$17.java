package com.mivorio.dev528355.app507036;

/**
 * On track info, closes dialog 3, refreshes the track fields and shows dialog 2.
 */
final class Audio604076$17 implements TrackInfoListener {

	final Audio604076 owner;
	
	final AudioItem item;
	
	Audio604076$17(Audio604076 parent, AudioItem item)
	{
		this.owner = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.resetTrackState();
		owner.title = this.item.title;
		// A null result leaves the fields blank rather than null.
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.genre = trackInfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.comment = "";
		owner.description = this.item.description;
		owner.updateTrackView();
		// Set only after the view has been updated.
		owner.hasTrackInfo = true;
		owner.stopTrackInfoTask();
		owner.showDialog(2);
	}
}
