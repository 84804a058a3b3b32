package com.mivorio.dev528355.app507036;

/**
 * Shows dialog 2 with only the item's title and description. Every other info field is blank.
 */
final class Audio603987$18 implements Runnable
{
    final Audio603987 outer;

    final AudioItem item;

    Audio603987$18( Audio603987 audio603987, AudioItem audioitem )
    {
        outer = audio603987;
        item = audioitem;
    }

    /**
     * Unlike the track-info listener, prepareTrackInfoDialog runs here before the info fields are
     * set.
     */
    public final void run()
    {
        outer.removeDialog( 3 );
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }
}
