package com.mivorio.dev528355.app507036;

/**
 * Shows the info dialog with only title and source. The other fields are set to empty strings so
 * none stays from an earlier track.
 */
final class ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio603904.access$4900(audio);
        Audio603904.access$5100(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoSource = item.source;
        Audio603904.access$4700(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    final Audio603904 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio603904 audio603904, AudioItem audioitem)
    {
        audio = audio603904;
        item = audioitem;
    }
}
