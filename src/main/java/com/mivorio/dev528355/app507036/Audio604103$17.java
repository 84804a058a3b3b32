package com.mivorio.dev528355.app507036;

final class Audio604103$17 implements TrackInfoListener {
	final Audio604103 outer;
	final AudioItem item;
	
	Audio604103$17(Audio604103 mainActivity, AudioItem audioItem) {
		outer = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo aTrackInfo) {
		outer.removeDialog(3);
		Audio604103.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		// A null result clears artist, album and year to empty strings, so values from the
		// previous track are not shown.
		if (aTrackInfo != null) {
			outer.trackArtist = aTrackInfo.artist;
			outer.trackAlbum = aTrackInfo.album;
			outer.trackYear = aTrackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// Labels are refreshed before showingTrackInfo is set; the playback views are refreshed
		// after it.
		Audio604103.refreshTrackLabels(outer);
		outer.showingTrackInfo = true;
		Audio604103.refreshPlaybackViews(outer);
		outer.showDialog(2);
	}
}
