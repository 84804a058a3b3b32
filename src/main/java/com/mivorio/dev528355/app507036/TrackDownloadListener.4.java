package com.mivorio.dev528355.app507036;

final class TrackDownloadListener implements TrackDownloader.DownloadListener2 {
    final Audio604039 outer;
    final AudioItem item;

    TrackDownloadListener(Audio604039 audio604039, AudioItem audioItem) {
        outer = audio604039;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        outer.onTrackResult(item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 store the message. All other codes are ignored.
        if (i != -3 && i != -1)
            return;
        else {
            outer.downloadErrorMessage = s;
            return;
        }
    }
}
