package com.mivorio.dev528355.app507036;

final class Audio604140$16
	implements StreamInfoTask.ResultListener
{
    final Audio604140 activity;
    final AudioItem item;

    Audio604140$16(Audio604140 audio604140, AudioItem audioitem)
    {
        activity = audio604140;
        item = audioitem;
    }

	@Override
	public final void onResult(TrackInfo2 trackresult)
    {
        activity.showStreamInfo(item, trackresult);
    }

	@Override
	public final void onError(String statusMessage, int statusCode)
    {
        // Only these two codes keep the message; all other statuses are dropped.
        if(statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = statusMessage;
		}
    }
}
