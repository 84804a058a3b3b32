package com.mivorio.dev528355.app507036;

/**
 * This listener receives the stream info for one item and passes it back to the activity.
 */
final class Audio604045$16 implements StreamInfoTask.ResultListener
{

    final Audio604045 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 streamInfo)
    {

        activity.showTrackInfo(item, streamInfo);
        return;
    }

    @Override
    public final void onError(String message, int code)
    {
         // Only codes -3 and -1 keep the message. Other error codes are ignored.
         if(code == -3 || code == -1)
           activity.lastBadHtml = message;
        
    }

    Audio604045$16(Audio604045 audio604045, AudioItem audioitem)
    {
        activity = audio604045;
        item = audioitem;
       
    }
}
