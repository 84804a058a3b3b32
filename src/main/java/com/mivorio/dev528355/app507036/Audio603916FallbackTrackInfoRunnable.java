/*
 * Runnable that opens dialog 2 for an item whose info could not be fetched, after clearing old
 * values with resetTrackInfo. Only the title and description come from the item.
 */
package com.mivorio.dev528355.app507036;

/**
 * Shows track info using only the captured item, with artist, album and year left empty.
 */
final class Audio603916FallbackTrackInfoRunnable implements Runnable
{
    final                           Audio603916 activity;
    final                           AudioItem item;

  @Override
  public final void run()
            {
                activity.removeDialog(3);
                activity.resetTrackInfo();
                // Unlike the listener variant, prepareTrackInfoDialog runs here before the fields are
                // set.
                activity.prepareTrackInfoDialog();

                // Empty strings, not null, are written for every field the item cannot supply.
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;

                activity.updateTrackLabels();

                // The flag is already true by the time showDialog(2) is called.
                activity.showingTrackInfo = true;
                // Dialog 2 opens only after all fields are assigned.
                activity.showDialog(2);
            }

    Audio603916FallbackTrackInfoRunnable(Audio603916 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
