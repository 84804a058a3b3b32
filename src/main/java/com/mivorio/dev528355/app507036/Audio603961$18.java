package com.mivorio.dev528355.app507036;

/**
 * Shows the info dialog with only title and description. Unlike Audio603961$17, it prepares the
 * dialog before filling the fields.
 */
final class Audio603961$18
	implements Runnable
{

	private final Audio603961 this$0;
	private final AudioItem track;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		this$0.prepareTrackInfoDialog();
		this$0.infoTitle = track.title;
		this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoNotes = "";
        this$0.infoDescription = track.description;
        this$0.refreshTrackInfoViews();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
	}

	Audio603961$18(Audio603961 audio, AudioItem audioitem)
	{
		this$0 = audio;
		track = audioitem;
	}

}
