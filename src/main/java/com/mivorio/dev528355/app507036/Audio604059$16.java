package com.mivorio.dev528355.app507036;

/**
 * Listener for the download of an audio item.
 */
    final class Audio604059$16
    implements StreamInfoTask.ResultListener
{
       

    Audio604059$16(Audio604059 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
    final Audio604059 owner;
    final AudioItem item;

    /**
	 * Called when the download has completed.
	 * 
	 * @param trackresult the result of the download.
	 */
    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        // The result goes to the owner together with the item this listener was created for.
        owner.showTrackInfo(item, trackresult);
    }

    /**
	 * Called with a status message of the download.
	 * The message is kept for the statuses -3 and -1.
	 * 
	 * @param s the message.
	 * @param i the status.
	 */
    @Override
    public final void onError(String s, int i)
    {
        // 0xfffffffd is -3 as an int. Other statuses are ignored, and the stored message stays
        // until it is overwritten.
        if(i == 0xfffffffd || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
