package com.mivorio.dev528355.app507036;

/**
 * Forwards fetch results to the owner for track info lookup.
 */
final class Audio604061$16 implements StreamInfoTask.ResultListener {
	final AudioItem item;

	Audio604061$16(Audio604061 audio604061, AudioItem audioitem) {
		owner = audio604061;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackresult) {
		owner.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the message; other errors are ignored.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Audio604061 owner;
}
