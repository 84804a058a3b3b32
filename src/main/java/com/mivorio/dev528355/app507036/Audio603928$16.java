package com.mivorio.dev528355.app507036;

final class Audio603928$16
  implements StreamInfoTask.ResultListener
{
  final Audio603928 this$0;
  final AudioItem val$item;
  
  Audio603928$16(Audio603928 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Passes on the item this listener was created for, together with the track info.
   */
  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    this$0.showTrackInfo(val$item, trackInfo);
  }
  
  /**
   * Only codes -3 and -1 keep the response text; any other code leaves lastHtml unchanged.
   */
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this$0.lastHtml = html;
    }
  }
}
