/*
 * Listener for a StreamInfoTask that hands a successful result, together with its AudioItem, to
 * the owner's showTrackInfo. On error it stores the HTML on the owner only for codes -3 and -1 and
 * ignores any other code.
 */
package com.mivorio.dev528355.app507036;

final class TrackResultCallback implements StreamInfoTask.ResultListener {

    TrackResultCallback(Audio603902 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            owner.lastHtml = html;
        }
    }

    private final AudioItem item;
    private final Audio603902 owner;
}
