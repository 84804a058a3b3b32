package com.mivorio.dev528355.app507036;

final class FallbackTrackInfoTask implements Runnable
{
	final AudioItem item;
	final Audio603963 audio;

	FallbackTrackInfoTask(Audio603963 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		// Same fields as Audio603963TrackInfoCallback with no lookup data: blanked so an earlier track's
		// artist, album and year do not remain.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
		audio.updateTrackLabels();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}	
}
