package com.mivorio.dev528355.app507036;

final class Audio604052$16 implements StreamInfoTask.ResultListener {
    final Audio604052 owner;
    final AudioItem item;
    Audio604052$16(Audio604052 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text; other error codes are ignored.
        if(code == -3 || code == -1) {
            owner.lastBadHtml = error;
        }

    }
}
