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
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item
        // never show.
        if ( trackInfo != null )
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackLabels();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog( 2 );
    }
}
