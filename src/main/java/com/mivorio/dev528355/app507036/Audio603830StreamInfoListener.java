/*
 * Relays stream-info callbacks for one captured AudioItem to the Audio603830 activity. onResult
 * forwards the result with that item, and onError may store the url argument in lastBadHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603830StreamInfoListener implements StreamInfoTask.ResultListener {

    Audio603830  outer;

    final AudioItem item;

    Audio603830StreamInfoListener(  final Audio603830 parent, final AudioItem item ) {

        outer = parent;
        this.item = item;
    }

    @Override
    public final void onResult( final TrackInfo2 trackInfo ) {
        // The item comes from construction, not from the result, so showTrackInfo pairs each
        // result with the item it was requested for.
        outer.showTrackInfo( item, trackInfo );
    }

    @Override
    public final void onError( final String url, final int errorCode ) {
        // Only error codes -3 and -1 record the html in lastBadHtml; any other code leaves the
        // earlier value in place.
        if(errorCode == StreamInfoTask.ERROR_NO_STATUS ||
                errorCode == StreamInfoTask.ERROR_UNREACHABLE) {
            outer.lastBadHtml = url;
        }
    }
}
