/*
 * Routes a StreamInfoTask result for one AudioItem to Audio603879.showTrackInfo. On
 * ERROR_NO_STATUS or ERROR_UNREACHABLE it stores the url argument in lastBadHtml; the listener
 * keeps nothing else.
 */
package com.mivorio.dev528355.app507036;

final class Audio603879StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 record the URL in lastBadHtml; other codes leave it unchanged.
        if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
            audio.lastBadHtml = url;
    }

    final Audio603879 audio;
    final AudioItem item;

    Audio603879StreamInfoListener(Audio603879 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
