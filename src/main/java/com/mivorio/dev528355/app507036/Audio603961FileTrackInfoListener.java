/*
 * Receives the file track info for one track and shows it in dialog 2 of its Audio603961 activity.
 * This activity uses its own set of members: clearTrackInfoDialog, the info fields,
 * refreshTrackInfoViews and trackInfoReady, with genre in place of year.
 */
package com.mivorio.dev528355.app507036;

final class Audio603961FileTrackInfoListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Swaps dialog 3 for dialog 2 once info arrives. A null trackinfo still shows the dialog,
		// with empty artist, album and genre.
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		activity.infoTitle = track.title;
		if (trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// Notes are always blank on this path, and title and description always come from the
		// track, never from trackinfo.
		activity.infoNotes = "";
		activity.infoDescription = track.description;
		activity.refreshTrackInfoViews();
		activity.trackInfoReady = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	Audio603961FileTrackInfoListener(Audio603961 audio, AudioItem audioitem)
	{
		activity = audio;
		track = audioitem;
	}

	private final Audio603961 activity;
	private final AudioItem track;
}
