package com.mivorio.dev528355.app507036;

/**
 * Result callback for one StreamInfoTask request; it holds the activity and the item that was
 * asked about.
 */
final class Audio603876$16 implements StreamInfoTask.ResultListener {
  final Audio603876 activity;
  final AudioItem item;
  
  Audio603876$16(Audio603876 paramAudio603876, AudioItem paramAudioItem) {
    this.activity = paramAudio603876;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2) {
    this.activity.showTrackInfo(this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the returned string in lastBadHtml; other error codes are
    // ignored.
    if (paramInt == -3 || paramInt == -1) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
