package com.mivorio.dev528355.app507036;

final class Audio603818$16 implements StreamInfoTask.ResultListener {

	final Audio603818 owner;
	final AudioItem item;

	Audio603818$16(Audio603818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(java.lang.String text, int errorCode) {
		// Only codes -3 and -1 keep the error text; any other code is ignored.
		if (errorCode == -3
		|| errorCode == -1) {
			owner.lastBadHtml = text;
		}
	}
}
