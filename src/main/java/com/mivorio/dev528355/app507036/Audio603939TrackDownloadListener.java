package com.mivorio.dev528355.app507036;

final class Audio603939TrackDownloadListener implements Downloader.DownloadListener2 {
	final AudioItem item;
	final Audio603939 owner;

	Audio603939TrackDownloadListener(Audio603939 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 result) {
		Audio603939.onTrackResult(owner,item, result);
	}

	@Override
	public final void onDownloadFailed(String lastBadHtml, int error) {
		// Only error codes -3 and -1 keep the HTML on the owner; other failures are ignored.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = lastBadHtml;
		}
	}

}
