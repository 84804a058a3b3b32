package com.mivorio.dev528355.app507036;

final class Audio604026$18 implements Runnable {

	final Audio604026 owner;
	final AudioItem item;
	
	Audio604026$18(Audio604026 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Audio604026.access$4900(owner);
        Audio604026.access$5100(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
        Audio604026.updateTrackLabels(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
