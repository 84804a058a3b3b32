package com.mivorio.dev528355.app507036;

/**
 * Passes download results to the owner and keeps message text only for codes -3 and -1.
 */
final class Audio604135DownloadListener implements TrackDownloader.DownloadListener2 {
    final Audio604135 owner;
    final AudioItem item;

    Audio604135DownloadListener(Audio604135 ser, AudioItem itm) {
        owner = ser;
        item = itm;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audio604135.access$3100(owner, item, trackresult);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Messages with any other code are dropped.
        if (i == -3 || i == -1)
            owner.lookupMessage = s;
    }
}
