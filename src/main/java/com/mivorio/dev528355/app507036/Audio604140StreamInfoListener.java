/*
 * Forwards a StreamInfoTask outcome for one AudioItem to Audio604140. A result goes to
 * showStreamInfo together with the item, and two error codes store the failing URL in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio604140StreamInfoListener
	implements StreamInfoTask.ResultListener
{
    final Audio604140 activity;
    final AudioItem item;

    Audio604140StreamInfoListener(Audio604140 audio604140, AudioItem audioitem)
    {
        activity = audio604140;
        item = audioitem;
    }

	@Override
	public final void onResult(TrackInfo2 trackresult)
    {
        // trackresult is passed on exactly as received, with the item this listener was created
        // for.
        activity.showStreamInfo(item, trackresult);
    }

	@Override
	public final void onError(String url, int statusCode)
    {
        // Only these two codes keep the URL; all other statuses are dropped.
        if(statusCode == StreamInfoTask.ERROR_NO_STATUS || statusCode == StreamInfoTask.ERROR_UNREACHABLE) {
            activity.lastBadHtml = url;
		}
    }
}
