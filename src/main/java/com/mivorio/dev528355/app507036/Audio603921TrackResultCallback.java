package com.mivorio.dev528355.app507036;

final class TrackResultCallback implements Downloader.DownloadListener {
    final Audio603921 activity;
    final AudioItem item;

    TrackResultCallback(Audio603921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        // The result is passed on together with the item it was requested for.
        activity.onTrackResult(item, trackresult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes keep their message for the activity.
        if (errorCode == -3 || errorCode == -1) {
            activity.lookupErrorMessage = message;
        }
    }
}
