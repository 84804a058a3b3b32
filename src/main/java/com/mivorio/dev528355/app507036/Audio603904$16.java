package com.mivorio.dev528355.app507036;

/**
 * Tied to one item. Status messages are stored on audio, and results are passed on together with
 * that item.
 */
final class TrackInfoDownloadListener
    implements Downloader.DownloadListener2
{

    @Override
    public final void onStatus(String s, int i)
    {
        // Codes -3 and -1 carry a message worth keeping
        if(i == -3 || i == -1)
            audio.downloadError = s;
    }

    @Override
    public final void onDownloaded(TrackResult trackresult)
    {
        Audio603904.access$3100(audio, item, trackresult);
    }

    final Audio603904 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio603904 audio603904, AudioItem audioitem)
    {
        audio = audio603904;
        item = audioitem;
    }
}
