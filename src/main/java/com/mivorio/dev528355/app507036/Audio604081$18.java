package com.mivorio.dev528355.app507036;

/**
 * Shows the same info dialog as the track info listener, using only the item's title and
 * description. Artist, album, genre and details are left empty.
 */
final class Audio604081$18
	implements Runnable
{

	Audio604081$18(Audio604081 audio604081, AudioItem audioitem)
	{
		audio = audio604081;
		item = audioitem;
	}

	@Override
	public final void run()
	{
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

	private final Audio604081 audio;
	private final AudioItem item;
}
