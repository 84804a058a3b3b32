package com.mivorio.dev528355.app507036;

/** Listener to handle callback from StreamInfoTask */
final class Audio603827$16 implements StreamInfoTask.ResultListener {
    final /* synthetic */ Audio603827 this$0;
    final /* synthetic */ AudioItem val$currentItem;

    Audio603827$16(Audio603827 audio603827, AudioItem audioItem) {
        this.this$0 = audio603827;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // The captured item is passed along so the result is applied to the item that was current
        // when the request started.
        this.this$0.showShoutcastInfo(this.val$currentItem, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html; all other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
        this.this$0.lastBadHtml = html;
        }
    }
}
