package com.mivorio.dev528355.app507036;

/**
 * Shows the looked-up track info on success. On an error with code -3 or -1, it keeps the returned
 * text in lastBadHtml.
 */
final class Audio604049$16 implements StreamInfoTask.ResultListener
{
    final Audio604049 this$0;
    final AudioItem item;

    Audio604049$16(Audio604049 this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 paramTrackInfo2)
    {
        this.this$0.presentTrackInfo(this.item, paramTrackInfo2);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only these two codes store the text; other errors are ignored here.
        if (paramInt == -3 || paramInt == -1)
        {
            this.this$0.lastBadHtml = paramString;
        }
    }
}
