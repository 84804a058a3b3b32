package com.mivorio.dev528355.app507036;

/**
 * Passes a stream info result for one track to showTrackInfo.
 */
final class Audio603961$16
	implements StreamInfoTask.ResultListener
{
	private final AudioItem track;
	private final Audio603961 this$0;

	@Override
	public final void onResult(TrackInfo2 result)
	{
        this$0.showTrackInfo(track, result);
	}

	@Override
	public final void onError(String pageContent, int statusCode)
	{
    	// Only codes -3 and -1 keep the page content; other errors leave lastFailedHtml as it was.
    	if (statusCode == -3 || statusCode == -1)
    	{
            this$0.lastFailedHtml = pageContent;
    	}
	}

	Audio603961$16(Audio603961 audio, AudioItem audioitem)
	{
        this$0 = audio;
        track = audioitem;
	}
}
