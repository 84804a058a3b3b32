package com.mivorio.dev528355.app507036;

/**
 * Holds the Audio603874 instance and the item whose download it reports on.
 */
final class Audio603874$16 implements Downloader.DownloadListener2 {

  final AudioItem item;
  final Audio603874 this$0;

  Audio603874$16(Audio603874 param, AudioItem audio603874item) {
    this$0 = param;
    item = audio603874item;
  }

  @Override
  public final void onSuccess(TrackResult trackresult) {
    Audio603874.access$3100(this$0, item, trackresult);
  }

  @Override
  public final void onFailure(String s, int i) {
    // Only failure codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
    if (i == -3 || i == -1) {
      this$0.lastBadHtml = s;
    }
  }
}
