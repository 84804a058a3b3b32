package com.mivorio.dev528355.app507036;

/**
 * Shows track info using only the captured item, with artist, album and year left empty.
 */
final class Audio603916$18 implements Runnable
{
    final                           Audio603916 this$0;
    final                           AudioItem f$item;

  @Override
  public final void run()
            {
                this$0.removeDialog(3);
                this$0.resetTrackInfo();
                // Unlike the listener variant, prepareTrackInfoDialog runs here before the fields are
                // set.
                this$0.prepareTrackInfoDialog();

                this$0.trackInfoTitle = f$item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = f$item.description;

                this$0.updateTrackLabels();

                this$0.showingTrackInfo = true;
                // Dialog 2 opens only after all fields are assigned.
                this$0.showDialog(2);
            }

    Audio603916$18(Audio603916 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.f$item = item;
    }
}
