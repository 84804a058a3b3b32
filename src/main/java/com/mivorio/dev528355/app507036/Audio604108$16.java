package com.mivorio.dev528355.app507036;

final class Audio604108$16
    implements StreamInfoTask.ResultListener
{

    final Audio604108 audio;
    final AudioItem item;

    Audio604108$16(Audio604108 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String message, int i)
    {
        // Only codes -3 and -1 record the message; other error codes are ignored.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = message;
        }
    }
}
