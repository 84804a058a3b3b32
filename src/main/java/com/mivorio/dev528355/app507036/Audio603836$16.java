package com.mivorio.dev528355.app507036;

final class Audio603836$16 implements StreamInfoTask.ResultListener {
	final Audio603836 owner;
	final AudioItem item;

	Audio603836$16(Audio603836 audioPlayer, AudioItem audioItem) {
		owner = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoRead(TrackInfo2 trackInfo) {
		Audio603836.access$3100(owner, item, trackInfo);
	}

	@Override
	public final void onTagsUnreadable(String fileName, int contentType) {
		// Only content types -3 and -1 record the file name; any other value leaves
		// untaggedFileName unchanged.
		if (contentType == -3 || contentType == -1) {
			owner.untaggedFileName = fileName;
		}
	}
}
