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
		this$0.clearTrackInfoDialog();
		this$0.infoTitle = track.title;
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoNotes = "";
		this$0.infoDescription = track.description;
		this$0.refreshTrackInfoViews();
		this$0.trackInfoReady = true;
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
