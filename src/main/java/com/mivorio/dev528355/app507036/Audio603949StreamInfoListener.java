/*
 * Relays StreamInfoTask callbacks for one AudioItem on Audio603949. Results go to
 * onTrackInfoLoaded rather than showTrackInfo as on the other screens. Only selected errors reach
 * the activity, and they are stored in lastErrorHtml.
 */
package com.mivorio.dev528355.app507036;

final class Audio603949StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    final Audio603949 activity;
    final AudioItem item;

    Audio603949StreamInfoListener(Audio603949 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        // Hands each download result, together with the captured item, to onTrackInfoLoaded.
        activity.onTrackInfoLoaded(item, trackresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 keep the message as lastErrorMessage. All other codes are ignored.
        switch (code)
        {
        default:
            return;

        case StreamInfoTask.ERROR_UNREACHABLE: 
        case StreamInfoTask.ERROR_NO_STATUS: 
            // The stored value is the url argument, and each matching error replaces the previous
            // one.
            activity.lastErrorHtml = url;
            break;
        }
    }
}
