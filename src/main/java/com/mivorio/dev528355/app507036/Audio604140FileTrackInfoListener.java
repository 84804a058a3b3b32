/*
 * A TrackInfoListener for Audio604140. When track info for one AudioItem arrives, it removes
 * dialog 3, refills the activity's track info fields from the result and the item, and opens
 * dialog 2. The activity instance is passed to Audio604140's static helpers, so they act on this
 * exact activity.
 */
package com.mivorio.dev528355.app507036;

final class Audio604140FileTrackInfoListener
	implements TrackInfoListener
{
    final Audio604140 activity;
    final AudioItem item;

    Audio604140FileTrackInfoListener(Audio604140 audio604140, AudioItem audioitem)
    {
        activity = audio604140;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Fields are reset and refilled before the views are prepared and the panel shown.
        activity.removeDialog(3);
        Audio604140.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
		// A null result still opens the panel, with the item's title and description and blank
		// artist, album and year.
		if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
		} else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
		}
        // This field is blank on both branches; a TrackInfo result never sets it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio604140.updateTrackLabels(activity);
        activity.showingTrackInfo = true;
        Audio604140.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
