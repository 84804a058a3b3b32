/*
 * Routes one StreamInfoTask outcome to Audio603874. Results go to showTrackInfo with the captured
 * item. Errors matter only for ERROR_NO_STATUS and ERROR_UNREACHABLE, which store the given url in
 * lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

/**
 * Holds the Audio603874 instance and the item whose download it reports on.
 */
final class Audio603874StreamInfoListener implements StreamInfoTask.ResultListener {

  final AudioItem item;
  final Audio603874 activity;

  Audio603874StreamInfoListener(Audio603874 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackresult) {
    activity.showTrackInfo(item, trackresult);
  }

  @Override
  public final void onError(String url, int code) {
    // Only failure codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
    if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE) {
      // The latest matching error wins: a url U passed with ERROR_UNREACHABLE replaces any earlier
      // value with U.
      activity.lastBadHtml = url;
    }
  }
}
