package com.mivorio.dev528355.app507036;

import com.mivorio.dev528355.app507036.StreamInfoTask.ResultListener;

// Forwards track lookup results for an audio item to Audio604063
final class Audio604063$16
   implements ResultListener
{

    Audio604063$16(Audio604063 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        // The result is passed to the owner together with the audio item captured at construction.
        audio.showTrackInfo(item, trackresult);
    }

    /**
     * Any other error code is dropped, and the owner is not changed.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep the message
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio604063 audio;
    final AudioItem item;
}
