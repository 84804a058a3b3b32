/*
 * Takes a TrackInfo lookup result for one item and shows it in dialog 2 of Audio603963: dialog 3
 * is removed, fields reset, artist, album and year copied from the result or blanked, shoutcast
 * cleared, then labels refreshed and the dialog prepared and shown.
 */
package com.mivorio.dev528355.app507036;

final class Audio603963TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio603963 audio;

	Audio603963TrackInfoCallback(Audio603963 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) 
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// Without a result, artist, album and year are blanked, so values from an earlier track do
		// not show.
		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
	            
		}
		else 
		{
			audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the lookup result.
        audio.trackInfoDescription = item.description;
		audio.updateTrackLabels();
		// showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2) run.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}	
}
