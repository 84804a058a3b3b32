package com.mivorio.dev528355.app507036;

/**
 * Download listener bound to one AudioItem of the activity.
 */
final class Audio604130$16
implements StreamInfoTask.ResultListener
{
    final Audio604130 this$0;
    final AudioItem val$item;

    Audio604130$16(Audio604130 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
        if (code == -3)
        {
            this.this$0.lastBadHtml = message;
        } else if (code == -1)
        {
            this.this$0.lastBadHtml = message;
        }
    }
}
