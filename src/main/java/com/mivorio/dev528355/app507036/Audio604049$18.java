package com.mivorio.dev528355.app507036;

/**
 * Shows dialog 2 with only the item's title and description, leaving every looked-up field blank.
 */
final class Audio604049$18 implements Runnable
{
    final Audio604049 this$0;
    final AudioItem item;

    Audio604049$18(Audio604049 this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike the listener
        // path.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
