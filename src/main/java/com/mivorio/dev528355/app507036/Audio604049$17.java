package com.mivorio.dev528355.app507036;

/**
 * Fills the track fields from the lookup and shows dialog 2 after closing dialog 3. Title and
 * description always come from the item.
 */
final class Audio604049$17 implements TrackInfoListener
{
    final Audio604049 this$0;
    final AudioItem item;

    Audio604049$17(Audio604049 this$0, AudioItem paramAudioItem)
    {
        this.this$0 = this$0;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (paramTrackInfo != null)
        {
            this.this$0.trackArtist = paramTrackInfo.artist;
            this.this$0.trackAlbum = paramTrackInfo.album;
            this.this$0.trackYear = paramTrackInfo.year;
        }
        else
        {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.updateTrackLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
