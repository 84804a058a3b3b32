package com.mivorio.dev528355.app507036;

/**
 * Result callback for one TrackInfoService request; it holds the activity and the item that was
 * asked about.
 */
final class Audio603876$16 implements TrackInfoService.ResultListener {
  final Audio603876 activity;
  final AudioItem item;
  
  Audio603876$16(Audio603876 paramAudio603876, AudioItem paramAudioItem) {
    this.activity = paramAudio603876;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onItemReady(TrackInfo2 paramTrackInfo2) {
    Audio603876.access$3100(this.activity, this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onItemError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the returned string in lastBadHtml; other error codes are
    // ignored.
    if (paramInt == -3 || paramInt == -1) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
