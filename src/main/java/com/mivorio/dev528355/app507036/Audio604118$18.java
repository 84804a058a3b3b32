package com.mivorio.dev528355.app507036;

final class Audio604118$18 implements Runnable
{
	final AudioItem audioItem;
	final Audio604118 this$0;

	Audio604118$18(Audio604118 mainactivity, AudioItem audioitem)
	{
		this$0 = mainactivity;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows only title and description. Unlike Audio604118$17, prepareTrackInfoDialog runs
		// before the fields are set.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.updateTrackLabels();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
