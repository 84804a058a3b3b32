package com.mivorio.dev528355.app507036;

// Referenced classes of package com.mivorio.dev528355.app507036:
//            Audio604009, AudioItem

final class Audio604009$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Replaces dialog 3 with dialog 2. A null trackinfo still shows the dialog, with artist,
        // album and year left blank.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs only after every track-info field has been assigned.
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio604009 audio;
    final AudioItem item;

    Audio604009$17(Audio604009 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
