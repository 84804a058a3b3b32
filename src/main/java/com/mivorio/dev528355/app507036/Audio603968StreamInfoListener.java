/*
 * Created for one item and given to a StreamInfoTask. onResult passes the stored item and the
 * result to the activity. onError stores the first argument in lastBadHtml only for
 * ERROR_NO_STATUS and ERROR_UNREACHABLE.
 */
package com.mivorio.dev528355.app507036;

/**
 * Download listener bound to one item. A result is passed to showTrackInfo for that item.
 */
final class Audio603968StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Audio603968 activity;
  final AudioItem item;

  Audio603968StreamInfoListener(Audio603968 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the text. Other codes are ignored.
    if ((code == StreamInfoTask.ERROR_NO_STATUS) || (code == StreamInfoTask.ERROR_UNREACHABLE))
      this.activity.lastBadHtml = url;
  }
}
