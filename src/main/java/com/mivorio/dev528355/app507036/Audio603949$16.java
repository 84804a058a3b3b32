package com.mivorio.dev528355.app507036;

final class Audio603949$16
    implements StreamInfoTask.ResultListener
{

    final Audio603949 this$0;
    final AudioItem val$item;

    Audio603949$16(Audio603949 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        // Hands each download result, together with the captured item, to onTrackInfoLoaded.
        this$0.onTrackInfoLoaded(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the message as lastErrorMessage. All other codes are ignored.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            this$0.lastErrorHtml = s;
            break;
        }
    }
}
