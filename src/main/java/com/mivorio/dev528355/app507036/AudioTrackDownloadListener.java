package com.mivorio.dev528355.app507036;

/**
 * Listener for track downloads.
 *
 */
final class AudioTrackDownloadListener implements StreamInfoTask.ResultListener
{
	final Audio603909 owner;
	final AudioItem item;

	AudioTrackDownloadListener(Audio603909 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	/**
	 * Called when a track could not be downloaded. For status -3 or -1 the
	 * track URL is kept in the owner's lastBadHtml, so it is not asked again.
	 * @param trackURL the track's URL
	 * @param status the status code
	 */
	@Override
	public final void onError(String trackURL, int status)
	{
		// Any other status code leaves lastBadHtml unchanged, so an earlier value remains.
		if (status == -3 || status == -1)
		{
			this.owner.lastBadHtml = trackURL;
		}
	}

	/**
	 * Called when a track has been downloaded.
	 * @param trackResult the track's result object.
	 */
	@Override
	public final void onResult(TrackInfo2 trackResult)
	{
		// The item this listener was created for is passed along with the result.
		this.owner.onTrackInfoLoaded(this.item, trackResult);
	}
}
