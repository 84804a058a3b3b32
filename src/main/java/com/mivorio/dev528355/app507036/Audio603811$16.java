package com.mivorio.dev528355.app507036;

final class Audio603811$16 implements StreamInfoTask.ResultListener {
	final com.mivorio.dev528355.app507036.Audio603811 this$0;

	final com.mivorio.dev528355.app507036.AudioItem val$a;
	Audio603811$16(com.mivorio.dev528355.app507036.Audio603811 audio603811, com.mivorio.dev528355.app507036.AudioItem audioItem) {
		this.this$0 = audio603811;
		this.val$a = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfoResult) {
		this.this$0.showTrackInfo(this.val$a, trackInfoResult);
	}

	@Override
	public final void onError(String trackInfoUrl, int status) {
		// Only statuses -3 and -1 record the URL in lastHtml; every other status leaves it
		// unchanged.
		if (status == -3 || status == -1) {
			this.this$0.lastHtml = trackInfoUrl;
		}
	}
}
