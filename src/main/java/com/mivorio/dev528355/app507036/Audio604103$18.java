package com.mivorio.dev528355.app507036;

final class Audio604103$18 implements Runnable {
	final Audio604103 outer;
	final AudioItem item;
	
	Audio604103$18(Audio604103 mainActivity, AudioItem audioItem) {
		outer = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio604103.clearTrackInfo(outer);
		// Unlike the listener path, the playback views are refreshed here before the fields are
		// filled and showingTrackInfo is set.
		Audio604103.refreshPlaybackViews(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio604103.refreshTrackLabels(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
