package com.mivorio.dev528355.app507036;

/**
 * Download listener bound to one owner and AudioItem.
 */
final class Audio603835$16
    implements StreamInfoTask.ResultListener
{

    Audio603835$16(Audio603835 audio603835, AudioItem audioitem)
    {
        owner = audio603835;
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
        // Only codes -3 and -1 record the message as the owner's lastBadHtml; other codes are
        // ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    final Audio603835 owner;
    final AudioItem item;
}
