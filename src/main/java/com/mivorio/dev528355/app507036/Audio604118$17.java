package com.mivorio.dev528355.app507036;

final class Audio604118$17 implements TrackInfoListener
{
	final AudioItem audioItem;
	final Audio604118 this$0;

	Audio604118$17(Audio604118 mainactivity, AudioItem audioitem)
	{
		this$0 = mainactivity;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown for this item.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year blank rather than left
		// from the previous item.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.updateTrackLabels();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
