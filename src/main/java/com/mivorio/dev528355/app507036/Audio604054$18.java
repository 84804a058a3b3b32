package com.mivorio.dev528355.app507036;

final class Audio604054$18
	implements Runnable
{

	@Override
	public final void run()
	{
		// Used when no track info is available: same steps as the info callback, with every
		// metadata field cleared.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackLabels();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio604054$18(Audio604054 audio604054, AudioItem audioitem)
	{
		activity = audio604054;
		item = audioitem;
	}

	final Audio604054 activity;
	final AudioItem item;
}
