package com.mivorio.dev528355.app507036;

/**
 * Passes a stream-info result for this item to Audio603950.
 */
final class Audio603950$16 implements StreamInfoTask.ResultListener {

	private final Audio603950 audio;

	private final AudioItem item;

	Audio603950$16(final Audio603950 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;

	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}


	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
		if ((code == -3) || (code == -1))
			this.audio.lastBadHtml = message;
	}
}
