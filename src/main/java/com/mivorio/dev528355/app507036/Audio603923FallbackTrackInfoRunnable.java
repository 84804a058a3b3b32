/*
 * Runnable that shows dialog 2 for an item when no info is available. It fills the title and
 * description from the item and writes empty strings to artist, album, year and shoutcast.
 */
package com.mivorio.dev528355.app507036;

final class Audio603923FallbackTrackInfoRunnable implements Runnable {
    final Audio603923 activity;

    final AudioItem item;

    Audio603923FallbackTrackInfoRunnable (Audio603923 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same as the null-result path in Audio603923FileTrackInfoListener, except that
        // prepareTrackInfoDialog runs before showingTrackInfo is set.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Because it runs before any assignment, prepareTrackInfoDialog sees only the freshly
        // reset values.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
