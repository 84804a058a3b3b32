package com.mivorio.dev528355.app507036;

/**
 * Download listener bound to one owner and AudioItem.
 */
final class Audio603835$16
    implements Downloader.DownloadListener2
{

    Audio603835$16(Audio603835 audio603835, AudioItem audioitem)
    {
        owner = audio603835;
        item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        Audio603835.access$3100(owner, item, trackresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 record the message as the owner's errorMessage; other codes are
        // ignored.
        if(i == -3 || i == -1)
            owner.errorMessage = s;
    }

    final Audio603835 owner;
    final AudioItem item;
}
