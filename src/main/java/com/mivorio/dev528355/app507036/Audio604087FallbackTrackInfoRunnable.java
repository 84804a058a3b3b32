/*
 * Runnable that shows dialog 2 for one item on Audio604087 with no fetched info. Title and
 * description come from the item, and artist, album, year and Shoutcast become empty strings.
 */
package com.mivorio.dev528355.app507036;

    final class Audio604087FallbackTrackInfoRunnable implements Runnable{
        final Audio604087 audio;
        final AudioItem item;

        @Override
        public final void run()
        {
            // Used when no track info can be fetched. It shows the same dialog as the listener,
            // with only the item's title and description filled.
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // Called before the fields are set and before showingTrackInfo is true; the file
            // listener calls it after both.
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        Audio604087FallbackTrackInfoRunnable(Audio604087 audio604087, final AudioItem item1)
        {
            audio = audio604087;
            item = item1;
        }
    }
