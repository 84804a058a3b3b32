package com.mivorio.dev528355.app507036;

final class Audio604085$16 implements StreamInfoTask.ResultListener {
	final Audio604085 activity;
	final AudioItem item;

	Audio604085$16(Audio604085 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo2) {
		activity.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only error codes -3 and -1 record the message. All other codes are ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		activity.lastBadHtml = message;
	}
}
