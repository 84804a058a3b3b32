package com.mivorio.dev528355.app507036;

/**
 * Download callback tied to one item, so a ready track is handed on together with the item it was
 * requested for.
 */
final class Audio603884$16 implements StreamInfoTask.ResultListener
{
    final Audio603884 audio;
    final AudioItem    item;
    
    Audio603884$16(Audio603884 audio, AudioItem item)
    {
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
       audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int status)
    {
        // Only the messages for these status codes are kept for display.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = error;
        }
    }
}
