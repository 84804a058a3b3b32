package com.mivorio.dev528355.app507036;

final class Audio603894$16 implements Downloader.DownloadListener2 {

    final Audio603894 outer;
    final AudioItem item;

    Audio603894$16(Audio603894 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) { Audio603894.access$3100(outer, item, trackResult); }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 replace the stored status message. All other codes are ignored.
        if ((code == -3) || (code == -1)) {
            outer.statusMessage = message;
        }
    }
}
