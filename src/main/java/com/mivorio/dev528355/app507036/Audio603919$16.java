package com.mivorio.dev528355.app507036;

/**
 * Result listener tied to one Audio603919 and one AudioItem; each result is passed on to
 * Audio603919.access$3100.
 */
final class Audio603919$16 implements Downloader.ResultListener {
  final Audio603919 alpha;
  final AudioItem omega;

  Audio603919$16(final Audio603919 audio, final AudioItem item) {
    alpha = audio;
    omega = item;
  }

  @Override
  public final void onResult(final TrackResult result) {
    Audio603919.access$3100(alpha, omega, result);
  }

  @Override
  public final void onError(final String html, final int code) {
    // Only codes -3 and -1 keep the returned html in lastBadHtml; other codes are ignored.
    if (code == -3)
      alpha.lastBadHtml = html;
    else if (code == -1)
      alpha.lastBadHtml = html;
  }
}
