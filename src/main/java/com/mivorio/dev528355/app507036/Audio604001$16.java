package com.mivorio.dev528355.app507036;

final class Audio604001$16 implements StreamInfoTask.ResultListener {
	final Audio604001 outer;
	final AudioItem item;
	Audio604001$16(Audio604001 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 keep the message on the activity; other codes are ignored.
		if(errorCode == -3 || errorCode == -1) outer.lastBadHtml = errorMessage;
	}
}
