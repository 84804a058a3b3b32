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
		Audio604054.access$4900(activity);
		Audio604054.access$5100(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audio604054.access$4700(activity);
		activity.trackInfoReady = true;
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
