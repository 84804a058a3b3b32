package com.mivorio.dev528355.app507036;

final class Audio603879$16
    implements StreamInfoTask.ResultListener
{

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record s in lastBadHtml; other codes leave it unchanged.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio603879 audio;
    final AudioItem item;

    Audio603879$16(Audio603879 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
