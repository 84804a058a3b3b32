package com.mivorio.dev528355.app507036;

final class Audio604043$17 implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio604043.access$4900(outer);
		outer.infoTitle = val$item.title;
		// A null trackInfo sets artist, track title and album to empty strings, not nulls. Title
		// and description always come from the item.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoTrackTitle = trackInfo.title;
			outer.infoAlbum = trackInfo.album;
		} else {
			outer.infoArtist = "";
			outer.infoTrackTitle = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoDescription = val$item.description;
		Audio604043.access$4700(outer);
		outer.infoDialogRequested = true;
		Audio604043.access$5100(outer);
		outer.showDialog(2);
	}
	
	final Audio604043 outer;
	
	final AudioItem val$item;
	
	Audio604043$17(Audio604043 m, AudioItem audioitem)
	{
		outer = m;
		val$item = audioitem;
	}
}
