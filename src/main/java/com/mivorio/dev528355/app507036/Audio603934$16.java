package com.mivorio.dev528355.app507036;

final class Audio603934$16 implements TrackDownloader.DownloadListener2 {
    final Audio603934 activity;
    final AudioItem item;

    Audio603934$16(Audio603934 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadStatus(String destFilePath, int status) {
        // Only status codes -3 and -1 record the path, and any other status leaves trackFilePath
        // unchanged.
        if (status == -3 || status == -1)
            this.activity.trackFilePath = destFilePath;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 trackInfo2) {
        // All handling of the track info is left to the activity.
        Audio603934.handleTrackInfo(this.activity, this.item, trackInfo2);
    }
}
