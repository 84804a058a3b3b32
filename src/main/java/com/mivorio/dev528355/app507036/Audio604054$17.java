package com.mivorio.dev528355.app507036;

final class Audio604054$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first. When no info arrives, artist, album and genre become empty
		// strings rather than staying stale.
		activity.removeDialog(3);
		Audio604054.access$4900(activity);
		activity.trackTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackGenre = trackinfo.genre;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audio604054.access$4700(activity);
		// trackInfoReady is set before dialog 2 is shown.
		activity.trackInfoReady = true;
		Audio604054.access$5100(activity);
		activity.showDialog(2);
	}

	Audio604054$17(Audio604054 audio604054, AudioItem audioitem)
	{
		activity = audio604054;
		item = audioitem;
	}

	final Audio604054 activity;
	final AudioItem item;
}
