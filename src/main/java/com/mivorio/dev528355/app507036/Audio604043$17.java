package com.mivorio.dev528355.app507036;

final class Audio604043$17 implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = val$item.title;
		// A null trackInfo sets artist, track title and album to empty strings, not nulls. Title
		// and description always come from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoTrackTitle = trackInfo.title;
			outer.trackInfoAlbum = trackInfo.album;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoTrackTitle = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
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
