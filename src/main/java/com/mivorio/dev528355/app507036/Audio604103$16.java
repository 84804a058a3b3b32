package com.mivorio.dev528355.app507036;

final class Audio604103$16 implements StreamInfoTask.ResultListener {
	final Audio604103 outer;
	final AudioItem item;
	
	Audio604103$16(Audio604103 mainActivity, AudioItem audioItem) {
		outer = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int contentLen) {
		// Only content lengths -3 and -1 store the html; any other value leaves lastErrorHtml
		// unchanged.
		if (contentLen == -3 || contentLen == -1)
			outer.lastErrorHtml = html;
	}
}
