package com.mivorio.dev528355.app507036;

/**
 * Fills the activity's track fields for one item once track info arrives, then shows dialog 2.
 */
final class Audio604130$17
implements TrackInfoListener
{
    final Audio604130 this$0;
    final AudioItem val$item;

    Audio604130$17(Audio604130 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        Audio604130.access$4900(this.this$0);
        this.this$0.title = this.val$item.title;
        // A null info blanks artist, album and year so values from an earlier track do not remain.
        if (info != null)
        {
            this.this$0.artist = info.artist;
            this.this$0.album = info.album;
            this.this$0.year = info.year;
        } else
        {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.year = "";
        }
        this.this$0.trackLabel = "";
        this.this$0.duration = this.val$item.duration;
        Audio604130.access$4700(this.this$0);
        // Set before access$5100 and showDialog(2) run.
        this.this$0.infoReady = true;
        Audio604130.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
