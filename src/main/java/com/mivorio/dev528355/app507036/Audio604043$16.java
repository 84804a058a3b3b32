package com.mivorio.dev528355.app507036;

final class Audio604043$16 implements Downloader.DownloadListener2 {

	@Override
	public final void onDownloadFinished(TrackResult result) {
		Audio604043.access$3100(outer, val$item, result);
	}
	
	@Override
	public final void onDownloadStatus(String uri, int returnCode) {
		// Only return codes -3 and -1 record the URI in failedUrl; every other code is ignored.
		switch (returnCode) {
		case -3:
		case -1:
			outer.failedUrl = uri;
			break;
		}
	}
	
	final Audio604043 outer;
	
	final AudioItem val$item;
	
	Audio604043$16(Audio604043 m, AudioItem audioitem)
	{
		outer = m;
		val$item = audioitem;
	}
}
