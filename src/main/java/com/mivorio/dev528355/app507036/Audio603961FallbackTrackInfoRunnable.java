/*
 * Runnable that replaces dialog 3 with dialog 2 for one track when no looked-up info is used,
 * working directly on the fields of its Audio603961 activity.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows the info dialog with only title and description. Unlike Audio603961FileTrackInfoListener,
 * it prepares the dialog before filling the fields.
 */
final class Audio603961FallbackTrackInfoRunnable
	implements Runnable
{

	private final Audio603961 activity;
	private final AudioItem track;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = track.title;
		// Artist, album, year and shoutcast are forced to empty strings so nothing from an earlier
		// track remains.
		activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

	Audio603961FallbackTrackInfoRunnable(Audio603961 audio, AudioItem audioitem)
	{
		activity = audio;
		track = audioitem;
	}

}
