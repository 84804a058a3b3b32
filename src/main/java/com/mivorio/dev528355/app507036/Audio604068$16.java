package com.mivorio.dev528355.app507036;

final class Audio604068$16 implements StreamInfoTask.ResultListener {
    
	final Audio604068 activity;
	final AudioItem item;
	
	Audio604068$16(Audio604068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int type) {
		// Only error types -3 and -1 store the returned HTML in lastBadHtml; other errors are
		// ignored.
		if ((type == -3) || (type == -1)) {		
			activity.lastBadHtml = html;
		}
	}
}
