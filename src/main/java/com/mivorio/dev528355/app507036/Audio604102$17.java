package com.mivorio.dev528355.app507036;

final class Audio604102$17 implements TrackInfoListener {

    final Audio604102 this$0;
    final AudioItem val$item;

    Audio604102$17(Audio604102 audio604102, AudioItem audioitem) {
        this$0 = audio604102;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are set to empty strings, so values from a
        // previous item are never shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, because this path has no stream metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackLabels();
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
