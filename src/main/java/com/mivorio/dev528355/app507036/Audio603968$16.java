package com.mivorio.dev528355.app507036;

/**
 * Download listener bound to one item. A result is passed to showTrackInfo for that item.
 */
final class Audio603968$16
  implements StreamInfoTask.ResultListener
{
  final Audio603968 this$0;
  final AudioItem val$item;

  Audio603968$16(Audio603968 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackResult)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the text. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
