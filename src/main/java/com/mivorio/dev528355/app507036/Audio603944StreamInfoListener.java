/*
 * Connects a StreamInfoTask to Audio603944 for one AudioItem. onResult forwards the TrackInfo2
 * with the item captured at construction. onError stores its url argument in lastBadHtml only for
 * ERROR_NO_STATUS and ERROR_UNREACHABLE.
 */
package com.mivorio.dev528355.app507036;

final class Audio603944StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Audio603944 outer;
  final AudioItem track;

  Audio603944StreamInfoListener(Audio603944 activity, AudioItem item)
  {
    outer = activity;
    track = item;
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // The HTML is kept only for error codes -3 and -1. Other errors leave lastBadHtml unchanged.
    if ((errorCode == StreamInfoTask.ERROR_NO_STATUS) || (errorCode == StreamInfoTask.ERROR_UNREACHABLE)) {
      outer.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onResult(TrackInfo2 info)
  {
    outer.showTrackInfo(track, info);
  }
}
