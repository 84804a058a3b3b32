package com.mivorio.dev528355.app507036;

/**
 * Shows the item's details with artist, album, year and shoutcast cleared, without any track info.
 */
final class Audio603834$18 implements Runnable {
	final Audio603834 this$0;
	final AudioItem val$item;
	
	Audio603834$18(Audio603834 audioactivity, AudioItem audioitem)
	{
		this$0 = audioactivity;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		// Title and description come from the captured item. The other fields are reset so earlier
		// values do not show.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackLabels();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
