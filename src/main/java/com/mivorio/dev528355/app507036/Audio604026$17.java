package com.mivorio.dev528355.app507036;

final class Audio604026$17 implements TrackInfoListener {

	final Audio604026 owner;
	final AudioItem item;
	
	Audio604026$17(Audio604026 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings, so values from a
        // previous track are not shown.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        }
        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
        // The labels are refreshed from the fields just set, so this has to come after all of them
        // and before showDialog(2).
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
	}
}
