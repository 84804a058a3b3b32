/*
 * Links a StreamInfoTask to Audio603928 for a single item. Results go to showTrackInfo. Of the
 * errors, only ERROR_NO_STATUS and ERROR_UNREACHABLE have any effect, and they store the reported
 * string in lastHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603928StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Audio603928 activity;
  final AudioItem item;
  
  Audio603928StreamInfoListener(Audio603928 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Passes on the item this listener was created for, together with the track info.
   */
  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }
  
  /**
   * Only codes -3 and -1 keep the response text; any other code leaves lastHtml unchanged.
   */
  @Override
  public final void onError(String url, int code)
  {
    if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE)) {
      activity.lastHtml = url;
    }
  }
}
