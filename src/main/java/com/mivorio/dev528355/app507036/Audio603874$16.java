package com.mivorio.dev528355.app507036;

/**
 * Holds the Audio603874 instance and the item whose download it reports on.
 */
final class Audio603874$16 implements StreamInfoTask.ResultListener {

  final AudioItem item;
  final Audio603874 this$0;

  Audio603874$16(Audio603874 param, AudioItem audio603874item) {
    this$0 = param;
    item = audio603874item;
  }

  @Override
  public final void onResult(TrackInfo2 trackresult) {
    this$0.showTrackInfo(item, trackresult);
  }

  @Override
  public final void onError(String s, int i) {
    // Only failure codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
    if (i == -3 || i == -1) {
      this$0.lastBadHtml = s;
    }
  }
}
