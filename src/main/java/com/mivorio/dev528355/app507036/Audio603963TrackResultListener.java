/*
 * Per-item StreamInfoTask callback for Audio603963: a result is forwarded with its item to
 * showTrackInfo, and an error text is saved in lastBadHtml only for ERROR_NO_STATUS and
 * ERROR_UNREACHABLE.
 */
package com.mivorio.dev528355.app507036;

final class Audio603963TrackResultListener implements StreamInfoTask.ResultListener
{
	final AudioItem item;
	final Audio603963 audio;

	Audio603963TrackResultListener(Audio603963 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) 
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int statusCode) 
	{
		switch (statusCode)
		{
		// Only these two codes keep the response text in lastBadHtml; every other failure is
		// ignored.
		case StreamInfoTask.ERROR_NO_STATUS:
		case StreamInfoTask.ERROR_UNREACHABLE:
			// Overwrites any earlier stored text.
			audio.lastBadHtml = result;
			break;
		default:
			break;
		}
	}	
}
