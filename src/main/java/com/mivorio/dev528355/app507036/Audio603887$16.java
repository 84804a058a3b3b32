package com.mivorio.dev528355.app507036;

final class Audio603887$16
    implements StreamInfoTask.ResultListener
{

    Audio603887$16(Audio603887 audio603887, AudioItem audioitem)
    {
        owner = audio603887;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; other codes are dropped.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    final Audio603887 owner;
    final AudioItem item;
}
