package com.mivorio.dev528355.app507036;

final class Audio604057$16 implements SeekerDlg.DownloadListener2 {

    Audio604057$16
            (Audio604057 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio604057.access$3100(audio, item, result);
    }

    @Override
    public final void onFailure(String errMsg, int code) {
        // Only codes -3 and -1 keep errMsg in lastErrorMessage. Any other failure code is dropped.
        if (code == -3 || code == -1) {
            audio.lastErrorMessage = errMsg;
        }
    }

    final Audio604057 audio;
    final AudioItem item;

}
