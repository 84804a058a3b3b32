/*
 * Passes a StreamInfoTask result for one AudioItem to the owner's showTrackInfo; on error, it
 * stores the failing url in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev528355.app507036;

final class Audio604135DownloadListener implements StreamInfoTask.ResultListener {
    final Audio604135 owner;
    final AudioItem item;

    Audio604135DownloadListener(Audio604135 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult) {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }
}
