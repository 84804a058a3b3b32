package com.mivorio.dev528355.app507036;

/**
 * Fills the track info fields of this$0 from the lookup result, then shows dialog 2.
 */
final class Audio603916$17 implements TrackInfoListener
{
    final                           Audio603916 this$0;
    final                           AudioItem f$item;

            @Override
            public final void onTrackInfo(TrackInfo trackinfo)
            {
                this$0.removeDialog(3);
                this$0.resetTrackInfo();
                this$0.trackInfoTitle = f$item.title;
                // A null result leaves artist, album and year as empty strings, never null.
                if(trackinfo != null)
                {
                    this$0.trackInfoArtist = trackinfo.artist;
                    this$0.trackInfoAlbum = trackinfo.album;
                    this$0.trackInfoYear = trackinfo.year;
                } else
                {
                    this$0.trackInfoArtist = "";
                    this$0.trackInfoAlbum = "";
                    this$0.trackInfoYear = "";
                }
                // The shoutcast field is always cleared.
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = f$item.description;
                this$0.updateTrackLabels();
                this$0.showingTrackInfo = true;
                this$0.prepareTrackInfoDialog();
                // Dialog 2 is shown last, after every field is set.
                this$0.showDialog(2);
            }

    Audio603916$17(Audio603916 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.f$item = item;
    }
}
