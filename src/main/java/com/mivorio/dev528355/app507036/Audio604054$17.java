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
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoGenre = trackinfo.genre;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackLabels();
		// showingTrackInfo is set before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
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
