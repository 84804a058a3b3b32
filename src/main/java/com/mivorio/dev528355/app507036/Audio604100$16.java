package com.mivorio.dev528355.app507036;

final class Audio604100$16 implements StreamInfoTask.ResultListener {

	final AudioItem item;
	final Audio604100 outer;
Audio604100$16(Audio604100 audio604100, AudioItem audioitem) {
    this.outer = audio604100;
    this.item = audioitem;
  }

  @Override
  public final void onResult(TrackInfo2 info) {
    this.outer.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String error, int errorType) {
    // Only error types -3 and -1 store the message on the outer activity; other errors are
    // dropped.
    if (errorType == -3 || errorType == -1) {
      this.outer.lastBadHtml = error;
    }
  }
}
