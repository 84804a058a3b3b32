package com.mivorio.dev528355.app507036;

/**
 * Fallback with the same result as a null TrackInfo: only title and duration come from the item.
 */
final class Audio604130$18
implements Runnable
{
    final Audio604130 this$0;
    final AudioItem val$item;

    Audio604130$18(Audio604130 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio604130.access$4900(this.this$0);
        // Unlike the listener, this calls access$5100 before the fields are filled and before
        // infoReady is set.
        Audio604130.access$5100(this.this$0);
        this.this$0.title = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.year = "";
        this.this$0.trackLabel = "";
        this.this$0.duration = this.val$item.duration;
        Audio604130.access$4700(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
