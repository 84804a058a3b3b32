package com.mivorio.dev528355.app507036;

final class Audio604026$16 implements StreamInfoTask.ResultListener {

	final Audio604026 owner;
	final AudioItem item;
	
	Audio604026$16(Audio604026 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int error) {
        // Keep the response text for these error codes
        if (error == -3 || 
        		error == -1) {
        	owner.lastBadHtml = html;
        }
	}
	
	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
}
