package com.mivorio.dev528355.app507036;

final class Audio604102$16 implements StreamInfoTask.ResultListener {

    final Audio604102 this$0;
    final AudioItem val$item;

    Audio604102$16(Audio604102 audio604102, AudioItem audioitem) {
        this$0 = audio604102;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult) {
        // Forwards the result together with the item captured when this listener was created.
        this$0.showTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
