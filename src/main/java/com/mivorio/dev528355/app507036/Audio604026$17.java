package com.mivorio.dev528355.app507036;

final class Audio604026$17 implements TrackInfoListener {

	final Audio604026 owner;
	final AudioItem item;
	
	Audio604026$17(Audio604026 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio604026.access$4900(owner);
        owner.trackTitle = item.title;
        // With no track info, artist, album and year become empty strings, so values from a
        // previous track are not shown.
        if (trackInfo != null) {
        	owner.trackArtist = trackInfo.artist;
        	owner.trackAlbum = trackInfo.album;
        	owner.trackYear = trackInfo.year;
        }
        else {
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        	owner.trackYear = "";
        }
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
        // The labels are refreshed from the fields just set, so this has to come after all of them
        // and before showDialog(2).
        Audio604026.updateTrackLabels(owner);
        owner.showingTrackInfo = true;
        Audio604026.access$5100(owner);
        owner.showDialog(2);
	}
}
