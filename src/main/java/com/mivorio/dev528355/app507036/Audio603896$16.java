package com.mivorio.dev528355.app507036;

final class Audio603896$16 implements StreamInfoTask.ResultListener {
	private final Audio603896 owner;
	private final AudioItem item;

	Audio603896$16(final Audio603896 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int responseCode) {
		// Only codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			owner.lastBadHtml = url;
		}
	}
}
