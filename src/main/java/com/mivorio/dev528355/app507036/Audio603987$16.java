package com.mivorio.dev528355.app507036;

/**
 * Listens for the track result of an audio item
 */

final class Audio603987$16 implements StreamInfoTask.ResultListener
{

	final Audio603987 outer;
	final AudioItem item;

	Audio603987$16( Audio603987 audio603987, AudioItem audioitem )
	{
		outer = audio603987;
		item = audioitem;
	}

	@Override
	public final void onError( String html, int statusCode )
	{
		// Any other code leaves the previously kept lastBadHtml unchanged.
		if ( statusCode == -3 || statusCode == -1 )
		{
			//Keep the response for these status codes
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult( TrackInfo2 result )
	{
		outer.showTrackInfo( item, result );
	}

}
