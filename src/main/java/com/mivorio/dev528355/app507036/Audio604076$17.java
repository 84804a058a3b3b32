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
		owner.resetTrackInfo();
		owner.trackInfoTitle = this.item.title;
		// A null result leaves the fields blank rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackLabels();
		// Set only after the view has been updated.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
