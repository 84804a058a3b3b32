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
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = track.title;
		this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        this$0.updateTrackLabels();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}

	Audio603961$18(Audio603961 audio, AudioItem audioitem)
	{
		this$0 = audio;
		track = audioitem;
	}

}
