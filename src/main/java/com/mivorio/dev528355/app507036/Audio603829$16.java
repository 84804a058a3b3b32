package com.mivorio.dev528355.app507036;

final class Audio603829$16 implements StreamInfoTask.ResultListener {
    final Audio603829 outer;
    final AudioItem item;

    Audio603829$16(Audio603829 audio603829, AudioItem item) {
	outer = audio603829;
	this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackinfo) {
	outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String json, int error) {
	// Only error codes -3 and -1 keep the returned text; all other codes are ignored.
	if (error == -3 || error == -1) {
	    outer.lastBadHtml = json;
	}
    }
}
