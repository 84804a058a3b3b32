/*
 * Result listener for a StreamInfoTask lookup on one AudioItem, bound to an Audio603994 activity.
 * A result is forwarded with the item. Two error codes store the URL in the activity's lastHtml
 * field.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes a download result to Audio603994 for display.
 */
final class Audio603994StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio603994 audio;
    
    Audio603994StreamInfoListener(Audio603994 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackResult) {
      // The stored item is passed with the result, so showTrackInfo knows which item the result
      // belongs to.
      this.audio.showTrackInfo(this.item, trackResult);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
      // Only codes -1 and -3 keep the URL. Other codes leave lastHtml as it was.
      switch (errorCode) {
      // The two cases share one body by falling through.
      case StreamInfoTask.ERROR_NO_STATUS:
      case StreamInfoTask.ERROR_UNREACHABLE:
      	audio.lastHtml = url;
      	break;
      }
    }
  }
