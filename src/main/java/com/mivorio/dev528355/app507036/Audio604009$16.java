package com.mivorio.dev528355.app507036;

// Referenced classes of package com.mivorio.dev528355.app507036:
//            Audio604009, AudioItem

final class Audio604009$16
    implements com.mivorio.dev528355.app507036.StreamInfoTask.ResultListener
{

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        audio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the failure text in lastBadHtml. Every other code is ignored.
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio604009 audio;
    final AudioItem item;

    Audio604009$16(Audio604009 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
