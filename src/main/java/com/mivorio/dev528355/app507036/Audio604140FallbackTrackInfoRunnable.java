/*
 * A Runnable that opens the track info panel of Audio604140 for one AudioItem without any
 * TrackInfo. It fills only the title and description from the item and blanks artist, album, year
 * and the shoutcast field.
 */
package com.mivorio.dev528355.app507036;

final class Audio604140FallbackTrackInfoRunnable
	implements Runnable
{
    final Audio604140 activity;
    final AudioItem item;

    Audio604140FallbackTrackInfoRunnable(Audio604140 audio604140, AudioItem audioitem)
    {
        activity = audio604140;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Unlike the listener path, the panel is shown before the fields are filled; every field
        // except title and description is blank.
        activity.removeDialog(3);
        activity.resetTrackInfo(activity);
        activity.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is assigned, so it comes last before the flag and showDialog(2).
        activity.updateTrackLabels(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
