/*
 * Passes a stream-info result for one audio item to the activity's track display; on error codes
 * -3 or -1 only, stores the message in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class TrackDownloadListener implements StreamInfoTask.ResultListener
{
	final Audio603900 outer; final AudioItem item;

	TrackDownloadListener(Audio603900 activity, AudioItem audioItem) { outer = activity; item = audioItem; }

	public void onResult(TrackInfo2 trackResult)
	{
		outer.showTrackInfo(item, trackResult);
	}

	public void onError(String originalMessage, int code)
	{
		if (code == -3 || code == -1)
		{
			outer.lastBadHtml = originalMessage;
		}
	} }
