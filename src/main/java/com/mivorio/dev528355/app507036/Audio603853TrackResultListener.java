package com.mivorio.dev528355.app507036;

final class Audio603853TrackResultListener implements StreamInfoTask.ResultListener {
    final Audio603853 outer;
    final AudioItem item;
    Audio603853TrackResultListener(Audio603853 plain_, AudioItem item_) {
        super();
        outer = plain_;
        item = item_;
    }
    @Override
    public final void onResult(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String errorMessage, int resultCode) {
        boolean unauthorized = (resultCode == -3)
                || (resultCode == -1);
        if (unauthorized) {
            outer.lastBadHtml = errorMessage;
        }
    }
}
