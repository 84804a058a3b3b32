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
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoUrl = item.uri;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
