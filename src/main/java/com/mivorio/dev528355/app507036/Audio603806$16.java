package com.mivorio.dev528355.app507036;

final class Audio603806$16
    implements StreamInfoTask.ResultListener
{

    final Audio603806 audio;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 are kept in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }

    Audio603806$16(Audio603806 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
