package com.mivorio.dev528355.app507036;

/**
 * This listener is bound to one AudioItem and forwards each track result for it to the owning
 * Audio603810.
 */
final class Audio603810$16 implements StreamInfoTask.ResultListener
{
    final Audio603810 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    Audio603810$16(Audio603810 audio603810, AudioItem audioitem)
    {
        this$0 = audio603810;
        val$item = audioitem;
    }
}
