package com.mivorio.dev528355.app507036;

/**
 * Passes download results to the owner and keeps message text only for codes -3 and -1.
 */
final class Audio604135DownloadListener implements StreamInfoTask.ResultListener {
    final Audio604135 owner;
    final AudioItem item;

    Audio604135DownloadListener(Audio604135 ser, AudioItem itm) {
        owner = ser;
        item = itm;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult) {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Messages with any other code are dropped.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
