package com.mivorio.dev528355.app507036;

/**
 * Fills the outer activity's info fields from a track-info result, then swaps dialog 3 for dialog
 * 2.
 */
final class Audio603987$17 implements TrackInfoListener
{

	final Audio603987 outer;
    final AudioItem item;

    Audio603987$17( Audio603987 audio603987, AudioItem audioitem )
	{
		outer = audio603987;
		item = audioitem;
	}

    @Override public final void onTrackInfo( TrackInfo trackInfo )
    {
        outer.removeDialog( 3 );
        Audio603987.access$4900( outer );
        outer.infoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item
        // never show.
        if ( trackInfo != null )
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio603987.access$4700( outer );
        outer.showingTrackInfo = true;
        Audio603987.access$5100( outer );
        outer.showDialog( 2 );
    }
}
