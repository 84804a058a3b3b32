package com.mivorio.dev528355.app507036;

/**
 * Shows the track info dialog without retrieved track info.
 */
    final class Audio604059$18
    implements Runnable
{
       

    Audio604059$18(Audio604059 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
    final Audio604059 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as in the listener that has track info.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoUrl = item.uri;
        // All retrieved fields are blanked so nothing from an earlier track shows.
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        // The ready flag is set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
