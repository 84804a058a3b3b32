package com.mivorio.dev528355.app507036;

final class Audio603821$16
    implements StreamInfoTask.ResultListener
{

    Audio603821$16(Audio603821 audio603821, AudioItem audioitem)
    {
        this_Audio603821 = audio603821;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        // Track info is forwarded together with the item this listener was created for.
        this_Audio603821.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 record the message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this_Audio603821.lastBadHtml = s;
        }
    }

    final Audio603821 this_Audio603821;
    final AudioItem item;
}
