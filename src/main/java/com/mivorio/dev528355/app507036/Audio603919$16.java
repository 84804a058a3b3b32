package com.mivorio.dev528355.app507036;

/**
 * Result listener tied to one Audio603919 and one AudioItem; each result is passed on to
 * showTrackInfo.
 */
final class Audio603919$16 implements StreamInfoTask.ResultListener {
  final Audio603919 alpha;
  final AudioItem omega;

  Audio603919$16(final Audio603919 audio, final AudioItem item) {
    alpha = audio;
    omega = item;
  }

  @Override
  public final void onResult(final TrackInfo2 result) {
    alpha.showTrackInfo(omega, result);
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
