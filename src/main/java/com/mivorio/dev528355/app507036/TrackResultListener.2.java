package com.mivorio.dev528355.app507036;

final class TrackResultListener implements Downloader.DownloadListener2 {
    final Audio603853 outer;
    final AudioItem item;
    TrackResultListener(Audio603853 plain_, AudioItem item_) {
        super();
        outer = plain_;
        item = item_;
    }
    @Override
    public final void onResult(TrackResult result) {
        outer.handleTrackResult(item, result);
    }
    @Override
    public final void onError(String errorMessage, int resultCode) {
        boolean unauthorized = (resultCode == -3)
                || (resultCode == -1);
        if (unauthorized) {
            outer.lastBad7Html = errorMessage;
        }
    }
}
