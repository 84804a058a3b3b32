package com.mivorio.dev528355.app507036;

final class Audio603836$16 implements StreamInfoTask.ResultListener {
	final Audio603836 owner;
	final AudioItem item;

	Audio603836$16(Audio603836 audioPlayer, AudioItem audioItem) {
		owner = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String fileName, int contentType) {
		// Only content types -3 and -1 record the file name; any other value leaves
		// lastBadHtml unchanged.
		if (contentType == -3 || contentType == -1) {
			owner.lastBadHtml = fileName;
		}
	}
}
