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
		Audio604081.access$4900(audio);
		Audio604081.access$5100(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoDetails = "";
		audio.infoDescription = item.description;
		Audio604081.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio604081 audio;
	private final AudioItem item;
}
