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
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info blanks artist, album and year so values from an earlier track do not remain.
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackLabels();
        // Set before prepareTrackInfoDialog and showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
