package com.mivorio.dev528355.app507036;

final class Audio604108$18
    implements Runnable
{

    final Audio604108 audio;
    final AudioItem item;

    Audio604108$18(Audio604108 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback with no track info. It blanks artist, album and genre so stale
        // values never show, then opens dialog 2 the same way as the info path.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
