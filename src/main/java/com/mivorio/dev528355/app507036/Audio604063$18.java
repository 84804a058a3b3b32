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
        Audio604063.access$4900(audio);
        Audio604063.access$5100(audio);
        // The fields are filled the same way as for a lookup with no info. Empty strings clear any
        // values from an earlier track.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio604063.access$4700(audio);
        audio.trackInfoReady = true;
        // showDialog(2) runs only after trackInfoReady is set.
        audio.showDialog(2);
    }

    final Audio604063 audio;
    final AudioItem item;
}
