package com.mivorio.dev528355.app507036;

/**
 * Lookup listener bound to one AudioItem. Results go back to the Audio604038 that created it.
 */
final class Audio604038$16
    implements StreamInfoTask.ResultListener
{

    final Audio604038 this$0;
    final AudioItem val$item;

    Audio604038$16(Audio604038 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the response only for codes -3 and -1
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
