package com.mivorio.dev528355.app507036;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio604081$17
	implements TrackInfoListener
{

	Audio604081$17(Audio604081 audio604081, AudioItem audioitem)
	{
		audio = audio604081;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio604081.access$4900(audio);
		audio.infoTitle = item.title;
		// A null result clears artist, album and genre, so values from a previously shown track
		// are not displayed.
		if(trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoGenre = trackinfo.genre;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoDetails = "";
		audio.infoDescription = item.description;
		Audio604081.access$4700(audio);
		// The flag is set before showDialog(2) is called.
		audio.showingTrackInfo = true;
		Audio604081.access$5100(audio);
		audio.showDialog(2);
	}

	private final Audio604081 audio;
	private final AudioItem item;
}
