/*
 * StreamInfoTask listener bound to one owner and item: a result goes to owner.showTrackInfo with
 * that item, and an error is only recorded.
 */
package com.mivorio.dev528355.app507036;

final class TrackResultListener implements StreamInfoTask.ResultListener {
	final Audio603825 owner;
	final AudioItem item;

	TrackResultListener(final Audio603825 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(final String error, final int errorCode) {
		// Only codes -3 and -1 store the error text; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = error;
		}
	}
}
