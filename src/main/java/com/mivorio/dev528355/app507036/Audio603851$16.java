package com.mivorio.dev528355.app507036;

/**
 * Passes download callbacks for one item back to the outer object.
 */
final class Audio603851$16 implements Downloader.DownloadListener2 {
	final Audio603851 outer;
	final AudioItem item;
	
	Audio603851$16(Audio603851 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}
	
	@Override
	public final void onResult(TrackResult trackresult) {
		Audio603851.access$3100(outer, item, trackresult);
	}
	
	@Override
	public final void onResponse(String s, int i) {
		// Only response codes -3 and -1 are kept, and each one overwrites the previous text.
		if (i == -3 || i == -1)
			outer.lastBad7Html = s;
	}
}
