package com.mivorio.dev528355.app507036;

/**
 * Stores the error message only for codes -3 and -1; other codes are ignored.
 */
final class Audio603907$16 implements StreamInfoTask.ResultListener {
	final Audio603907 outer;
	final AudioItem item;

	Audio603907$16(Audio603907 ref, AudioItem item) {
		outer = ref;
		this.item = item;
	}

	@Override
	public void onResult(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public void onError(String message, int code) {
		if ((code == -3) || (code == -1)) {
			outer.lastBadHtml = message;
		}
	}
}
