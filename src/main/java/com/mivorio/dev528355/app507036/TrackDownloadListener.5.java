package com.mivorio.dev528355.app507036;

/**
 * Passes download results for one item to the activity. Only status codes -3 and -1 keep their
 * message, as lastErrorMessage.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
    TrackDownloadListener(Audio604077 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
      activity.onTrackResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
      if ((code == -3) || (code == -1))
        activity.lastErrorMessage = message;
    }

    private final Audio604077 activity;
    private final AudioItem item;
  }
