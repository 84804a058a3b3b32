package com.mivorio.dev528355.app507036;

final class Audio604098$16 implements StreamInfoTask.ResultListener {
    final Audio604098 owner;
    final AudioItem item;

    Audio604098$16(Audio604098 audio604098, AudioItem item) {
        super();
        this.owner = audio604098;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the owner. Other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = message;
        }
    }
}
