package com.mivorio.dev528355.app507036;

final class Audio603981$16
implements StreamInfoTask.ResultListener {
	final Audio603981 outer;
	final AudioItem item;

	Audio603981$16(Audio603981 a, AudioItem audioItem) {
		outer = a;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String description, int code) {
		// Only codes -3 and -1 keep the description as lastBadHtml; other errors are dropped.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = description;
		}
	}
}
