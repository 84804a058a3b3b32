package com.mivorio.dev528355.app507036;

final class Audio603933$16 implements com.mivorio.dev528355.app507036.StreamInfoTask.ResultListener
{
    final Audio603933 this$0;
    final AudioItem val$item;

    Audio603933$16(Audio603933 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackResult)
    {
        this$0.showTrackInfo(val$item, trackResult);
    }

    /**
     * Only return codes -3 and -1 keep errorResult; other codes are ignored.
     */
    @Override
    public final void onError(String errorResult, int returnCode)
    {
        if((returnCode == -3) || (returnCode == -1))
        {
            this$0.lastBadHtml = errorResult;
        }
    }
}
