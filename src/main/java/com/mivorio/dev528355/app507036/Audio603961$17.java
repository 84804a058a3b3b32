package com.mivorio.dev528355.app507036;

final class Audio603961$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Swaps dialog 3 for dialog 2 once info arrives. A null trackinfo still shows the dialog,
		// with empty artist, album and genre.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = track.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.genre;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.updateTrackLabels();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	Audio603961$17(Audio603961 audio, AudioItem audioitem)
	{
		this$0 = audio;
		track = audioitem;
	}

	private final Audio603961 this$0;
	private final AudioItem track;
}
