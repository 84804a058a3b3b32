package com.mivorio.dev528355.app507036;

/**
 * Passes the track lookup result for item to the track info dialog.
 */
final class Audio603799$16 implements StreamInfoTask.ResultListener
{

    Audio603799$16(Audio603799 audio603799, AudioItem audioitem)
    {
        outer = audio603799;
        item = audioitem;
    }

    @Override
	public final void onResult(TrackInfo2 trackresult)
    {
        outer.showTrackInfoDialog(item, trackresult);
    }

    @Override
	public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep their message in lastBadHtml. Other errors are dropped.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    final Audio603799 outer;
    final AudioItem item;
}
