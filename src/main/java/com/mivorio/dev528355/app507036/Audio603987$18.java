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
     * Unlike the track-info listener, access$5100 runs here before the info fields are set.
     */
    public final void run()
    {
        outer.removeDialog( 3 );
        Audio603987.access$4900( outer );
        Audio603987.access$5100( outer );
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio603987.access$4700( outer );
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }
}
