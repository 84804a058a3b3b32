package com.mivorio.dev528355.app507036;

final class Audio604103$16 implements StreamInfoTask.ResultListener {
	final Audio604103 outer;
	final AudioItem item;
	
	Audio604103$16(Audio604103 mainActivity, AudioItem audioItem) {
		outer = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void onStreamInfo(TrackInfo2 trackInfo) {
		Audio604103.showTrackInfo(outer, item, trackInfo);
	}

	@Override
	public final void onContentReceived(String html, int contentLen) {
		// Only content lengths -3 and -1 store the html; any other value leaves lastBadHtml
		// unchanged.
		if (contentLen == -3 || contentLen == -1)
			outer.lastBadHtml = html;
	}
}
