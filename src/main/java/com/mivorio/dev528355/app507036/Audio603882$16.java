package com.mivorio.dev528355.app507036;

final class Audio603882$16 implements StreamInfoTask.ResultListener {
	final AudioItem val$item;
	final Audio603882 this$0;

	Audio603882$16(Audio603882 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		this.this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. All other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
