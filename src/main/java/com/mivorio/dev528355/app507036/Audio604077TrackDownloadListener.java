/*
 * Adapts StreamInfoTask results for a single AudioItem to Audio604077. onResult passes the result
 * and the item to showTrackInfo. onError stores the message only for the two listed codes.
 */
package com.mivorio.dev528355.app507036;

/**
 * Passes download results for one item to the activity. Only status codes -3 and -1 keep their
 * message, as lastBadHtml.
 */
final class Audio604077TrackDownloadListener implements StreamInfoTask.ResultListener {
    Audio604077TrackDownloadListener(Audio604077 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
      activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
      // The codes are compared as int literals here rather than through StreamInfoTask constants.
      if ((code == -3) || (code == -1))
        activity.lastBadHtml = message;
    }

    /**
     * Both fields are private and final, assigned once by the constructor.
     */
    private final Audio604077 activity;
    private final AudioItem item;
  }
