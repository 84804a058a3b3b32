package com.mivorio.dev528355.app507036;

/**
 * This fills the same fields as the TrackInfo callback but without metadata. Only title and URL
 * come from the item; the other fields are empty.
 */
final class Audio604001$18 implements Runnable {
	final Audio604001 outer;
	final AudioItem item;
	Audio604001$18(Audio604001 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio604001.resetTrackState(outer);
		Audio604001.clearTrackNotice(outer);
		outer.trackName = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = item.url;
		Audio604001.refreshTrackView(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
