/*
 * Fallback for an Audio604017 request. run fills the owner's shared trackInfo fields from the
 * captured track only and shows dialog 2, matching what Audio604017FileTrackInfoListener shows for
 * a null TrackInfo.
 */
package com.mivorio.dev528355.app507036;

final class Audio604017FallbackTrackInfoRunnable
	implements Runnable
{
	Audio604017FallbackTrackInfoRunnable(Audio604017 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	final Audio604017 owner;
	/**
	 * This field is private, while owner stays package-visible; only run reads it.
	 */
	private final AudioItem track;

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, as when info arrives.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();

		// Only the track's title and description are shown. Every other field is blank.
		owner.trackInfoTitle = this.track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		owner.updateTrackLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
