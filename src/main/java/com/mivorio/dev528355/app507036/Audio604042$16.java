package com.mivorio.dev528355.app507036;

final class Audio604042$16
  implements StreamInfoTask.ResultListener
{
  final Audio604042 activity;
  final AudioItem item;
  
  Audio604042$16(Audio604042 paramAudio604042, AudioItem paramAudioItem)
  {
    activity = paramAudio604042;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    activity.showTrackInfo(item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message for display. Any other error code is dropped
    // silently.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    activity.lastBadHtml = paramString;
  }
}
