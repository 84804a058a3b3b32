package com.mivorio.dev528355.app507036;

/**
 * Fallback with the same result as a null TrackInfo: only title and description come from the
 * item.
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
        this.this$0.resetTrackInfo();
        // Unlike the listener, this calls prepareTrackInfoDialog before the fields are filled
        // and before showingTrackInfo is set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
