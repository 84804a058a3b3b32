package com.mivorio.dev528355.app507036;

// Referenced classes of package com.mivorio.dev528355.app507036:
//            Audio604030, AudioItem

final class Audio604030$16 implements StreamInfoTask.ResultListener
{

    final Audio604030 this$0;
    final AudioItem val$audioItem;

    Audio604030$16(Audio604030 audio, AudioItem item)
    {
        this$0 = audio;
        val$audioItem = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        // Passes the captured item and the result on to the owning Audio604030.
        this$0.showTrackInfo(val$audioItem, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
