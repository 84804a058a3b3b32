package com.mivorio.dev528355.app507036;

/**
 * Tied to one item. Status messages are stored on audio, and results are passed on together with
 * that item.
 */
final class Audio603904$16
    implements StreamInfoTask.ResultListener
{

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 carry a message worth keeping
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        audio.showTrackInfo(item, trackresult);
    }

    final Audio603904 audio;
    final AudioItem item;

    Audio603904$16(Audio603904 audio603904, AudioItem audioitem)
    {
        audio = audio603904;
        item = audioitem;
    }
}
