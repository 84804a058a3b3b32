package com.mivorio.dev528355.app507036;

// Receives the track info lookup result for an item
final class Audio603978TrackResultListener implements StreamInfoTask.ResultListener {
    final Audio603978 owner;
    final AudioItem item;

    Audio603978TrackResultListener(Audio603978 audio603978, final AudioItem item) {
        super();
        owner = audio603978;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 info) {
        owner.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String html, int msgID) {
        // Only codes -3 and -1 keep the returned HTML on the owner; all other codes are ignored.
        switch (msgID) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

}
