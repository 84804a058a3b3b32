package com.mivorio.dev528355.app507036;

final class Audio604023$16
  implements StreamInfoTask.ResultListener
{
  final Audio604023 activity;
  final AudioItem item;
  
  Audio604023$16(Audio604023 activity, AudioItem item)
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
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML on the activity; other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.lastBadHtml = html;
    }
  }
}
