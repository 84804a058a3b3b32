package com.mivorio.dev528355.app507036;

/**
 * Passes metadata fetched for the captured item back to this$0.
 */
final class Audio603916$16 implements StreamInfoTask.ResultListener
{
    final                           Audio603916 this$0;
    final                           AudioItem f$item;

    @Override
    public final void onResult(TrackInfo2 metadata)
            {
                this$0.showTrackInfo(f$item, metadata);
            }

    @Override
    public final void onError(String message, int code)
            {
                // Only codes -3 and -1 keep their message. All other codes are dropped.
                if(code == -3 || code == -1)
                    this$0.lastBadHtml = message;
            }

    Audio603916$16(Audio603916 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.f$item = item;
    }
}
