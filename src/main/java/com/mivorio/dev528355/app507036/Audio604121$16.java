package com.mivorio.dev528355.app507036;

final class Audio604121$16 implements StreamInfoTask.ResultListener { final AudioItem val$item; final Audio604121 this$0;

	Audio604121$16(Audio604121 audio, AudioItem item) { this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String body, int infoType) {
		// Only bodies for info types -3 and -1 are kept in lastBadHtml. Every other type is
		// ignored.
		if (infoType == -3 || infoType == -1) {
			this.this$0.lastBadHtml = body;
		}
	}
}
