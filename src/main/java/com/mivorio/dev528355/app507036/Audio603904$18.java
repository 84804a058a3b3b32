package com.mivorio.dev528355.app507036;

/**
 * Shows the info dialog with only title and source. The other fields are set to empty strings so
 * none stays from an earlier track.
 */
final class Audio603904$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.uri;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio603904 audio;
    final AudioItem item;

    Audio603904$18(Audio603904 audio603904, AudioItem audioitem)
    {
        audio = audio603904;
        item = audioitem;
    }
}
