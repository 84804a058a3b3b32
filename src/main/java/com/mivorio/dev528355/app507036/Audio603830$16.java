package com.mivorio.dev528355.app507036;

final class Audio603830$16 implements StreamInfoTask.ResultListener {

    Audio603830  outer;

    final AudioItem item;

    Audio603830$16(  final Audio603830 parent, final AudioItem item ) {

        outer = parent;
        this.item = item;
    }

    @Override
    public final void onResult( final TrackInfo2 trackInfo ) {
        outer.showTrackInfo( item, trackInfo );
    }

    @Override
    public final void onError( final String html, final int errorCode ) {
        // Only error codes -3 and -1 record the html in lastBadHtml; any other code leaves the
        // earlier value in place.
        if(errorCode == -3 ||
                errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
