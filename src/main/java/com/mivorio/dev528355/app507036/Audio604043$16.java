package com.mivorio.dev528355.app507036;

final class Audio604043$16 implements StreamInfoTask.ResultListener {

	@Override
	public final void onResult(TrackInfo2 result) {
		outer.showTrackInfo(val$item, result);
	}
	
	@Override
	public final void onError(String uri, int returnCode) {
		// Only return codes -3 and -1 record the URI in lastBadHtml; every other code is ignored.
		switch (returnCode) {
		case -3:
		case -1:
			outer.lastBadHtml = uri;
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
