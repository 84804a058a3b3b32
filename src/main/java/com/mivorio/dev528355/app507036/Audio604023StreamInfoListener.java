/*
 * Stream lookup callback for Audio604023. onResult forwards the captured item and the TrackInfo2
 * to showTrackInfo, and onError stores the url argument in lastBadHtml for two named codes,
 * overwriting any earlier value.
 */
package com.mivorio.dev528355.app507036;

final class Audio604023StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Audio604023 activity;
  final AudioItem item;
  
  Audio604023StreamInfoListener(Audio604023 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo2 info)
  {
    activity.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -3 and -1 keep the URL on the activity; other errors are ignored.
    if ((errorCode == StreamInfoTask.ERROR_NO_STATUS) || (errorCode == StreamInfoTask.ERROR_UNREACHABLE)) {
      activity.lastBadHtml = url;
    }
  }
}
