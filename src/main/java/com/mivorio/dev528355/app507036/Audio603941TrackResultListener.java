/*
 * Receives the outcome of a StreamInfoTask for one AudioItem on an Audio603941 screen. A result
 * goes to showTrackInfo together with the item captured here, while an error only updates
 * lastBadHtml, and only for two codes.
 */
package com.mivorio.dev528355.app507036;

/**
 * Handles download results for one activity and one item.
 */
final class Audio603941TrackResultListener implements StreamInfoTask.ResultListener
{
  final Audio603941 activity;
  final AudioItem item;

  Audio603941TrackResultListener(Audio603941 activity, AudioItem item)
  {
this.activity = activity;
this.item = item;
  }


  @Override
  public final void onResult(TrackInfo2 trackresult)
  {
	// Uses the item captured at construction, so the result is always paired with the item this
	// listener was made for.
	activity.showTrackInfo(item, trackresult);
  }

  @Override
  public final void onError(String url, int code)
  {
    
// Only codes -3 and -1 keep the returned text, in lastBadHtml. All other errors are ignored.
if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_UNREACHABLE)
      activity.lastBadHtml = url;
  }
}
