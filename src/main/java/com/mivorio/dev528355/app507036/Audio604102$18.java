package com.mivorio.dev528355.app507036;

final class Audio604102$18 implements Runnable {

    final Audio604102 this$0;
    final AudioItem val$item;

    Audio604102$18(Audio604102 audio604102, AudioItem audioitem) {
        this$0 = audio604102;
        val$item = audioitem;
    }

    /**
     * Shows the same dialog as the track-info listener with only the item's own title and
     * description. Every other field is cleared.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackLabels();
        this$0.showingTrackInfo = true;
        // Every field is set before the dialog is shown, so the dialog reads the new values.
        this$0.showDialog(2);
    }
}
