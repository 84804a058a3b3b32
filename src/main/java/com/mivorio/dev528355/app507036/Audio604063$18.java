package com.mivorio.dev528355.app507036;

// Shows the track info dialog with only the audio item's own details
final class Audio604063$18
   implements Runnable
{

    Audio604063$18(Audio604063 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        // The fields are filled the same way as for a lookup with no info. Empty strings clear any
        // values from an earlier track.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        // showDialog(2) runs only after showingTrackInfo is set.
        audio.showDialog(2);
    }

    final Audio604063 audio;
    final AudioItem item;
}
