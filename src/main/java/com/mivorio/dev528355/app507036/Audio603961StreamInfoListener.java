/*
 * Created per track and handed to a StreamInfoTask; onResult forwards to the activity, while
 * onError keeps the error string only for two codes.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes a stream info result for one track to showTrackInfo.
 */
final class Audio603961StreamInfoListener
	implements StreamInfoTask.ResultListener
{
	private final AudioItem track;
	private final Audio603961 activity;

	@Override
	public final void onResult(TrackInfo2 result)
	{
        activity.showTrackInfo(track, result);
	}

	@Override
	public final void onError(String url, int statusCode)
	{
    	// Only codes -3 and -1 keep the page content; other errors leave lastFailedHtml as it was.
    	if (statusCode == StreamInfoTask.ERROR_NO_STATUS || statusCode == StreamInfoTask.ERROR_UNREACHABLE)
    	{
            // Each matching error overwrites the previous value, so lastFailedHtml holds the most
            // recent one.
            activity.lastFailedHtml = url;
    	}
	}

	Audio603961StreamInfoListener(Audio603961 audio, AudioItem audioitem)
	{
        activity = audio;
        track = audioitem;
	}
}
