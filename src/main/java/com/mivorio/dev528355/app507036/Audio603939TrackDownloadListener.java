/*
 * StreamInfoTask listener for one item on Audio603939. A result is passed with the item to
 * showTrackInfo. An ERROR_NO_STATUS or ERROR_UNREACHABLE error stores the task's string in
 * lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603939TrackDownloadListener implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Audio603939 owner;

	Audio603939TrackDownloadListener(Audio603939 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String lastBadHtml, int error) {
		// Only error codes -3 and -1 keep the HTML on the owner; other failures are ignored.
		if (error == StreamInfoTask.ERROR_NO_STATUS || error == StreamInfoTask.ERROR_UNREACHABLE) {
			owner.lastBadHtml = lastBadHtml;
		}
	}

}
