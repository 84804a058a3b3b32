package com.mivorio.dev528355.app507036;

final class Audio603892$16 implements StreamInfoTask.ResultListener {

	final private AudioItem item;
	final private Audio603892 owner;
	
	Audio603892$16(Audio603892 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
		
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other error codes are ignored.
		if ((code == -3) || (code == -1)) {
			owner.lastBadHtml = message;
		}
	}
	
}
