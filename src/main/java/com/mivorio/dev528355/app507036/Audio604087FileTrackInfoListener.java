/*
 * Handles one item's track info result on Audio604087. After closing dialog 3 and resetting, it
 * fills the title and description from the item and the artist, album and year from the result. It
 * then updates the labels, and prepares and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

    final class Audio604087FileTrackInfoListener implements TrackInfoListener{
        final Audio604087 audio;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Null track info blanks the artist, album and year, so values from an earlier track
            // are not shown. The Shoutcast field is always cleared.
            audio.removeDialog(3);
            // Runs before the assignments below, so the values written here are the ones left in
            // place.
            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            // Always taken from the item, whichever branch ran above.
            audio.trackInfoDescription = item.description;
            audio.updateTrackLabels();
            // The flag is set before showDialog(2) so the dialog is built in track-info mode.
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }

        Audio604087FileTrackInfoListener(Audio604087 audio604087, final AudioItem item1)
        {
            audio = audio604087;
            item = item1;
        }
    }
