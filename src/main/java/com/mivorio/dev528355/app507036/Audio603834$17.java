package com.mivorio.dev528355.app507036;

/**
 * Shows track details for the captured item once track info arrives.
 */
final class Audio603834$17 implements TrackInfoListener {
	final Audio603834 this$0;
	final AudioItem val$item;
	
	Audio603834$17(Audio603834 audioactivity, AudioItem audioitem)
	{
		this$0 = audioactivity;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		// Title and description always come from the item, never from the track info.
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// Cleared to empty when no info arrived, so values from a previous track are not
			// shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackLabels();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
