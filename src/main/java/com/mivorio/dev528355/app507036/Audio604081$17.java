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
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result clears artist, album and genre, so values from a previously shown track
		// are not displayed.
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoGenre = trackinfo.genre;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackLabels();
		// The flag is set before showDialog(2) is called.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	private final Audio604081 audio;
	private final AudioItem item;
}
