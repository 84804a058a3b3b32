/*
 * Opens the Audio603879 track-info dialog from an AudioItem that has no TrackInfo. It removes
 * dialog 3 and resets and prepares the state. Then title and description come from the item, and
 * artist, album, year and shoutcast become empty strings before dialog 2 is shown.
 */
package com.mivorio.dev528355.app507036;

final class Audio603879FallbackTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Unlike the listener path, refresh runs before the fields are set. Only title and
        // description are filled; the rest stay blank.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The labels refresh after every write, so they show this item even though the prepare
        // call came first.
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio603879 audio;
    final AudioItem item;

    Audio603879FallbackTrackInfoRunnable(Audio603879 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }
}
