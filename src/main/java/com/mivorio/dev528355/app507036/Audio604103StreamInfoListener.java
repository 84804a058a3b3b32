/*
 * StreamInfoTask callback for one Audio604103 item: results go to showTrackInfo with that item,
 * and some errors store their URL in lastErrorHtml, not in lastBadHtml as on the other screens.
 */
package com.mivorio.dev528355.app507036;

final class Audio604103StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio604103 outer;
	final AudioItem item;
	
	Audio604103StreamInfoListener(Audio604103 mainActivity, AudioItem audioItem) {
		outer = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL; any other value leaves lastErrorHtml
		// unchanged.
		if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
			outer.lastErrorHtml = url;
	}
}
